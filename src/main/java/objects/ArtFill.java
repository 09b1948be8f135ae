package objects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/*
 * Switches and progress for filling in missing art, one switch per kind.
 */
public final class ArtFill {
    /*
     * What a fill can add.
     */
    public enum Kind { COVERS, PHOTOS, BIOS, GENRES }

    /*
     * The read side of the storage of the caller
     */
    public interface Store {
        /*
         * The stored flag for a key.
         */
        boolean get(String key);
    }

    /*
     * The preference key for a switch. The key stores "off", so an unset key
     * leaves the switch on.
     */
    public static String keyOff(Kind kind) {
        return "art_fill_off_" + kind.name().toLowerCase(Locale.ROOT);
    }

    /*
     * Whether the switch is on. An absent store reads every switch as on.
     */
    public static boolean on(Store prefs, Kind kind) {
        return prefs == null || !prefs.get(keyOff(kind));
    }

    /*
     * The number of switches that are on.
     */
    public static int onCount(Store prefs) {
        int n = 0;
        for (Kind k : Kind.values()) {
            if (on(prefs, k)) {
                n++;
            }
        }
        return n;
    }

    /*
     * True when either artist switch (photos or bios) is on.
     */
    public static boolean artistsWanted(Store prefs) {
        return on(prefs, Kind.PHOTOS) || on(prefs, Kind.BIOS);
    }

    /*
     * Progress of the running or last fill, with its live feed of results.
     */
    public static final class Progress {
        /*
         * The live feed's cap: old rows drop off the bottom.
         */
        public static final int FEED = 40;

        /*
         * The Covers and Artists runs.
         */
        public final Run covers = new Run();
        public final Run artists = new Run();
        /*
         * The Genres run.
         */
        public final Run genres = new Run();
        /*
         * The feed of results of all tabs, newest first.
         */
        public final List<Entry> feed = new ArrayList<>();
        /*
         * Runs started in this process.
         */
        public int fill;
        public int photos;
        public int bios;
        private boolean consumed = true;
        /*
         * Starts a covers or artists run. The whole report resets only when nothing
         * runs and the last report was consumed.
         */
        public void begin(boolean artists, int total) {
            if (!anyRunning() && consumed) {
                // start a new run
                fill++;
                consumed = false;
                reset(covers);
                reset(this.artists);
                reset(genres);
                photos = 0;
                bios = 0;
                feed.clear();
            }
            start(artists ? this.artists : covers, total);
            if (artists) {
                photos = 0;
                bios = 0;
            }
            // Only this tab's rows are replaced; other tabs keep theirs.
            clearFeed(artists, false);
        }
        /*
         * Starts a Genres run. A Genres run already going only takes the new total.
         */
        public void beginGenres(int total) {
            if (genres.running) {
                genres.total = Math.max(0, total);
                return;
            }
            if (!anyRunning() && consumed) {
                // start a new run
                fill++;
                consumed = false;
                reset(covers);
                reset(this.artists);
                photos = 0;
                bios = 0;
                feed.clear();
            }
            start(genres, total);
            // Only the Genres rows are replaced; other tabs keep theirs.
            clearFeed(false, true);
        }

        private static void start(Run r, int total) {
            r.total = Math.max(0, total);
            r.done = 0;
            r.found = 0;
            r.running = true;
            r.finished = false;
            r.last = null;
            r.lastFound = null;
            r.foundKeys.clear();
            r.missKeys.clear();
        }
        /*
         * One finished genre lookup.
         */
        public void genre(String name, String cover, boolean ok) {
            if (!genres.running) {
                return;
            }
            genres.done = Math.min(genres.total > 0 ? genres.total : Integer.MAX_VALUE,
                genres.done + 1);
            Entry entry = new Entry(false, true, name, null, cover, null, ok);
            genres.last = entry;
            String key = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
            if (ok) {
                genres.foundKeys.add(key);
                genres.found = genres.foundKeys.size();
                genres.lastFound = entry;
            } else {
                genres.missKeys.add(key);
            }
            // One row per genre: an earlier row for the same name is dropped.
            for (int i = feed.size() - 1; i >= 0; i--) {
                Entry old = feed.get(i);
                if (old.genre && key.equals(keyGenre(old))) {
                    feed.remove(i);
                }
            }
            // Newest first, within the feed's cap.
            feed.add(0, entry);
            while (feed.size() > FEED) {
                feed.remove(feed.size() - 1);
            }
        }
        /*
         * One genre lookup that adds no row: only the counter moves.
         */
        public void skipGenre() {
            if (!genres.running) {
                return;
            }
            genres.done = Math.min(genres.total > 0 ? genres.total : Integer.MAX_VALUE,
                genres.done + 1);
        }
        /*
         * Finishes the Genres run.
         */
        public void endGenres() {
            if (!genres.running) {
                return;
            }
            genres.running = false;
            genres.finished = true;
        }
        /*
         * One finished cover lookup.
         */
        public void cover(String album, String artist, String thumb, boolean ok) {
            add(false, album, artist, thumb, ok, ok, false);
        }
        /*
         * One finished artist lookup without bio text.
         */
        public void artist(String name, String photo, boolean gotPhoto, boolean gotBio) {
            artist(name, photo, null, gotPhoto, gotBio);
        }
        /*
         * One finished artist lookup with its bio text.
         */
        public void artist(String name, String photo, String bio, boolean gotPhoto,
                boolean gotBio) {
            add(true, name, gotPhoto && gotBio ? "photo+bio" : gotPhoto ? "photo"
                : gotBio ? "bio" : null, photo, bio, gotPhoto || gotBio, gotPhoto, gotBio);
        }

        private void add(boolean artists, String title, String sub, String art,
                boolean rowOk, boolean photo, boolean bio) {
            add(artists, title, sub, art, null, rowOk, photo, bio);
        }

        private void add(boolean artists, String title, String sub, String art,
                String detail, boolean rowOk, boolean photo, boolean bio) {
            Run run = artists ? this.artists : covers;
            if (!run.running) {
                return;
            }
            run.done = Math.min(run.total > 0 ? run.total : Integer.MAX_VALUE, run.done + 1);
            Entry entry = new Entry(artists, title, sub, art, detail, rowOk);
            run.last = entry;
            String key = key(artists, title, sub);
            if (rowOk) {
                run.foundKeys.add(key);
                run.found = run.foundKeys.size();
                run.lastFound = entry;
            } else {
                run.missKeys.add(key);
            }
            if (artists && photo) {
                photos++;
            }
            if (artists && bio) {
                bios++;
            }
            // One row per item: an earlier row for the same key is dropped. If that row
            // had been found and this one was not, its found result is kept.
            for (int i = feed.size() - 1; i >= 0; i--) {
                Entry old = feed.get(i);
                if (!old.genre && old.artist == artists && key.equals(key(old))) {
                    if (old.found && !rowOk) {
                        entry = new Entry(artists, title, old.sub, old.art, old.detail, true);
                    }
                    feed.remove(i);
                }
            }
            // Newest first, within the feed's cap: old rows drop off.
            feed.add(0, entry);
            while (feed.size() > FEED) {
                feed.remove(feed.size() - 1);
            }
        }

        private static String key(Entry e) {
            return key(e.artist, e.title, e.sub);
        }

        private static String key(boolean artists, String title, String sub) {
            // The title, plus the subtitle for covers only.
            return (title == null ? "" : title.trim().toLowerCase(Locale.ROOT))
                + "\u0000" + (!artists && sub != null ? sub.trim().toLowerCase(Locale.ROOT) : "");
        }

        private static String keyGenre(Entry e) {
            return e.title == null ? "" : e.title.trim().toLowerCase(Locale.ROOT);
        }
        /*
         * One cover or artist lookup that adds no row: only the counter moves.
         */
        public void skip(boolean artists) {
            Run run = artists ? this.artists : covers;
            if (!run.running) {
                return;
            }
            run.done = Math.min(run.total > 0 ? run.total : Integer.MAX_VALUE, run.done + 1);
        }
        /*
         * Finishes one kind's run.
         */
        public void end(boolean artists) {
            Run run = artists ? this.artists : covers;
            if (!run.running) {
                return;
            }
            run.running = false;
            run.finished = true;
        }
        /*
         * Acknowledges the finished run: the next begin starts a fresh one.
         */
        public void consume() {
            if (!anyRunning()) {
                consumed = true;
            }
        }
        /*
         * True once the last run has been acknowledged.
         */
        public boolean consumed() {
            return consumed;
        }

        private static void reset(Run r) {
            r.total = 0;
            r.done = 0;
            r.found = 0;
            r.running = false;
            r.finished = false;
            r.last = null;
            r.lastFound = null;
            r.foundKeys.clear();
            r.missKeys.clear();
        }

        public boolean anyRunning() {
            return covers.running || artists.running || genres.running;
        }
        /*
         * True when nothing runs and at least one run has finished.
         */
        public boolean done() {
            return !anyRunning() && (covers.finished || artists.finished || genres.finished);
        }
        /*
         * The Covers or Artists tab's rows, newest first.
         */
        public List<Entry> feed(boolean artists) {
            List<Entry> out = new ArrayList<>();
            for (Entry e : feed) {
                if (!e.genre && e.artist == artists) {
                    out.add(e);
                }
            }
            return out;
        }
        /*
         * The Genres tab's rows, newest first.
         */
        public List<Entry> feedGenres() {
            List<Entry> out = new ArrayList<>();
            for (Entry e : feed) {
                if (e.genre) {
                    out.add(e);
                }
            }
            return out;
        }
        /*
         * Drops one tab's rows from the feed.
         */
        private void clearFeed(boolean artists, boolean genres) {
            for (int i = feed.size() - 1; i >= 0; i--) {
                Entry old = feed.get(i);
                if (genres ? old.genre : !old.genre && old.artist == artists) {
                    feed.remove(i);
                }
            }
        }
    }
    /*
     * One kind of fill's state for the current or last run.
     */
    public static final class Run {
        public int total;
        public int done;
        public int found;
        public boolean running;
        public boolean finished;
        /*
         * The most recently reported item of any outcome.
         */
        public Entry last;
        /*
         * The most recently reported item that was found.
         */
        public Entry lastFound;
        /*
         * Keys of the found and the missed items, so an item reported twice counts once.
         */
        final Set<String> foundKeys = new HashSet<>();
        final Set<String> missKeys = new HashSet<>();

        public int percent() {
            return total <= 0 ? 0 : Math.min(100, done * 100 / total);
        }
        /*
         * How many items of this run were missed and never found.
         */
        public int missed() {
            int m = 0;
            for (String k : missKeys) {
                if (!foundKeys.contains(k)) {
                    m++;
                }
            }
            return m;
        }
    }

    public static final class Entry {
        /*
         * True for an artist item, false for a cover.
         */
        public final boolean artist;
        /*
         * True for a genre item (title the genre).
         */
        public final boolean genre;
        /*
         * The album, artist or genre name.
         */
        public final String title;
        /*
         * The album's artist or the found item kinds - null for a genre.
         */
        public final String sub;
        /*
         * The art shown with the row.
         */
        public final String art;
        /*
         * Extra text, such as an artist's bio.
         */
        public final String detail;

        public final boolean found;

        Entry(boolean artist, String title, String sub, String cover, boolean found) {
            this(artist, title, sub, cover, null, found);
        }

        Entry(boolean artist, String title, String sub, String cover, String detail, boolean found) {
            this(artist, false, title, sub, cover, detail, found);
        }

        Entry(boolean artist, boolean genre, String title, String sub, String cover,
                String detail, boolean found) {
            this.artist = artist;
            this.genre = genre;
            this.title = title;
            this.sub = sub;
            this.art = cover;
            this.detail = detail;
            this.found = found;
        }
    }
}
