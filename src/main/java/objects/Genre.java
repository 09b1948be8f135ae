/*
 * Holds one genre's name and song count, and builds comparators that sort genres by a chosen
 * sequence of keys. The comparator tries each sort parameter in the order given, and the first key
 * that differs decides the order.
 */
package objects;

import java.util.Comparator;

/**
 * A genre entry with enough information to display it in the genre list.
 */
public class Genre {

    private String name = "";
    private Integer count = 0;

    public Genre(String name, Integer count) {
        this.name = name;
        this.count = count;
    }

    /**
     * The varargs array is stored as given, so passing no parameters yields a comparator that
     * treats every pair as equal.
     */
    public static Comparator<Genre> getComparator(SortParameter... sortParameters) {
        return (new SongComparator(sortParameters));
    }

    public String getName() {
        return name;
    }

    public Integer getCount() {
        return count;
    }

    private static class SongComparator implements Comparator<Genre> {

        private SortParameter[] parameters;

        private SongComparator(SortParameter[] parameters) {
            this.parameters = parameters;
        }

        // Returns a positive value if the second genre should be first, a negative one if the first should be first.
        public int compare(Genre object1, Genre object2) {
            for (SortParameter sortParameter : this.parameters) {
                switch (sortParameter) {
                    case TITLE_ASCENDING:
                        // String.compareTo is case-sensitive, so "Zydeco" sorts before "ambient"
                        // because 'Z' (90) comes before 'a' (97).
                        int comparison = object1.name.compareTo(object2.name);

                        if (comparison != 0) {
                            return comparison;
                        }
                        break;
                    case NUMBER_ASCENDING:
                        // Only the sign is returned, so counts 3 and 7 give a difference of -4,
                        // which becomes -1.
                        if (object1.count - object2.count > 0) {
                            return 1;
                        }
                        if (object1.count - object2.count < 0) {
                            return -1;
                        }
                        break;
                }
            }

            // Reached when every key ties, leaving the two genres in equal order.
            return 0;
        }
    }

    public enum SortParameter {
        TITLE_ASCENDING,
        NUMBER_ASCENDING
    }
}
