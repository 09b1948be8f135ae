/*
 * Playlist record that Android can pass between components as a Parcel, with null-safe getters, a
 * type derived from the location when none is set, and a comparator built from a chain of sort
 * keys. Parceling carries name, number, id and location in that order. Type and isOld are not
 * written, so a copy rebuilt from a parcel has type null and isOld false, and it derives its type
 * again from the location.
 */
package objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

import managers.data.MusicPlayingHelper;

public class PlayList implements Parcelable {
    private String name;
    private int number;
    private String id;
    private String location;
    private String type;
    private boolean isOld;

    public PlayList(String name, int number, String id, String location) {
        this.name = name;
        this.number = number;
        this.id = id;
        this.location = location;
    }

    public PlayList(String name, int number, String id, String location, boolean isOld) {
        this.name = name;
        this.number = number;
        this.id = id;
        this.location = location;
        this.isOld = isOld;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them. Changing one side without the
     * other shifts every later value.
     */
    protected PlayList(Parcel in) {
        name = in.readString();
        number = in.readInt();
        id = in.readString();
        location = in.readString();
    }

    public static final Creator<PlayList> CREATOR = new Creator<PlayList>() {
        @Override
        public PlayList createFromParcel(Parcel source) {
            return new PlayList(source);
        }

        @Override
        public PlayList[] newArray(int size) {
            return new PlayList[size];
        }
    };

    /**
     * Keys are applied in the order passed, and a later key only breaks ties left by earlier ones.
     * With no keys, every pair compares equal.
     */
    public static Comparator<PlayList> getComparator(SortParameter... sortParameters) {
        return new SongComparator(sortParameters);
    }

    public String getId() {
        return id;
    }

    public void getId(String id) {
        this.id = id;
    }

    /**
     * Returns "" for a null name so the title sort can call compareTo without a null check.
     */
    public String getName() {
        if (name == null)
            return "";
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumber() {
        return number;
    }


    public void setNumber(int number) {
        this.number = number;
    }

    public String getLocation() {
        if (location == null)
            return "";
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    private String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    /**
     * An explicitly set type wins. Otherwise a location that isLiveRadioPath accepts is "LIVE"
     * unless it contains ".pls" (giving "PLS LIVE") or ".m3u" (giving "M3U LIVE"); ".pls" is
     * checked first. Any exception, or a location that is not accepted, yields "REGULAR".
     */
    public String getPlaylistType() {
        try {
            if (getType() != null) {
                return type;
            }

            if (getLocation() != null && MusicPlayingHelper.isLiveRadioPath(getLocation())) {
                if (!getLocation().contains(".pls") && !getLocation().contains(".m3u")) {
                    return TYPE_PLAYLIST.LIVE.getValue();
                } else {
                    return getLocation().contains(".pls") ? TYPE_PLAYLIST.PLS.getValue() : TYPE_PLAYLIST.M3U.getValue();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return TYPE_PLAYLIST.REGULAR.getValue();
    }

    /**
     * The field order here must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(number);
        dest.writeString(id);
        dest.writeString(location);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public enum TYPE_PLAYLIST {
        /**
         * The stored strings, not the constant names, are what getPlaylistType returns and what
         * the TYPE sort compares.
         */
        CREATE("CREATE"), PLAY_NEXT("PLAY_NEXT"), RECENTS("RECENTS"), FAVORITES("FAVORITES"), REGULAR("REGULAR"), LIVE("LIVE"), M3U("M3U LIVE"), PLS("PLS LIVE");

        private String mValue;

        TYPE_PLAYLIST(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    public enum SortParameter {
        TITLE_ASCENDING, NUMBER_ASCENDING, TYPE
    }

    private static class SongComparator implements Comparator<PlayList> {
        private SortParameter[] parameters;

        private SongComparator(SortParameter[] parameters) {
            this.parameters = parameters;
        }

        @Override
        public int compare(PlayList o1, PlayList o2) {
            int comparison;
            for (SortParameter parameter : parameters) {
                switch (parameter) {
                    case TYPE: {
                        // Types compare as their value strings, so "LIVE" sorts before "M3U LIVE",
                        // which sorts before "PLS LIVE" and then "REGULAR".
                        comparison = o1.getPlaylistType().compareTo(o2.getPlaylistType());
                        if (comparison != 0) {
                            return comparison;
                        }
                        break;
                    }
                    case NUMBER_ASCENDING:
                        // Only the sign of the difference is used. Equal numbers fall through to
                        // the next key.
                        if ((o1.getNumber() - o2.getNumber()) > 0) {
                            return 1;
                        } else if ((o1.getNumber() - o2.getNumber()) < 0) {
                            return -1;
                        }
                        break;
                    case TITLE_ASCENDING:
                        comparison = o1.getName().compareTo(o2.getName());
                        if (comparison != 0) {
                            return comparison;
                        }
                        break;
                }
            }

            return 0;
        }
    }
}
