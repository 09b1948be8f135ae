/*
 * Keeps a per-file cache of marks read from audio tags. The cache is stored in the app's files
 * directory as tab-separated lines of path, size, modified time and mark. hashes loads the cache,
 * reuses entries whose size and date still match, reads tags through MarkReader only when asked
 * to, and writes the cache back when needed. The class lock keeps concurrent calls from
 * interleaving their load and save.
 */
package managers.data;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import objects.Song;

public final class MarkIndex {

    private static final String TAG = "MarkIndex";

    private static final String FILE = "a432marks.tsv";
    private static final String NONE = "-";  // checked, nothing there

    private MarkIndex() {
    }

    // the marks of the readable songs by id; cached by file size and date, and
    // files are only read anew when calculate is set
    public static synchronized Map<String, String> hashes(Context context, List<Song> songs, boolean calculate) {
        Map<String, Entry> cached = load(context);
        Map<String, String> result = new HashMap<>();
        Map<String, Entry> rebuilt = new HashMap<>();
        boolean changed = false;
        for (Song song : songs) {
            String path = song.getPath();
            // Remote paths and files with other extensions get no entry and no mark.
            if (path == null || path.isEmpty() || path.startsWith("http")) continue;
            if (!readable(path)) continue;
            File file = new File(path);
            Entry entry = cached.get(path);
            long length = file.length();
            long modified = file.lastModified();
            // When calculate is false, a stale or absent entry is skipped, so the song is left out
            // of the result instead of being read.
            if (entry == null || entry.length != length || entry.modified != modified) {
                if (!calculate) {
                    continue;
                }
                // A null hash from the reader is still cached and saved as "-", so a file without
                // a mark is not read again until its size or date changes.
                entry = new Entry(length, modified, MarkReader.hash(file));
                cached.put(path, entry);
                changed = true;
            }
            rebuilt.put(path, entry);
            if (entry.hash != null) result.put(song.getId(), entry.hash);
        }
        // changed can only become true when calculate is set, so a cached-only call never writes.
        // With calculate, the rebuilt map is saved, holding only this list's songs: 100 cached
        // paths against 90 rebuilt ones cause a save that drops the other 10.
        if (changed || (calculate && rebuilt.size() != cached.size())) save(context, calculate ? rebuilt : cached);
        return result;
    }

    private static boolean readable(String path) {
        String ext = path.toLowerCase(Locale.ROOT);
        return ext.endsWith(".mp3") || ext.endsWith(".flac")
                || ext.endsWith(".m4a") || ext.endsWith(".ogg");
    }

    /**
     * Skips lines without exactly four tab fields or with numbers that fail to parse. A read error
     * returns what was parsed so far, and a missing file gives an empty map.
     */
    private static Map<String, Entry> load(Context context) {
        Map<String, Entry> map = new HashMap<>();
        File file = new File(context.getFilesDir(), FILE);
        if (!file.exists()) return map;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split("\t");
                if (parts.length != 4) continue;
                try {
                    map.put(parts[0], new Entry(
                            Long.parseLong(parts[1]), Long.parseLong(parts[2]),
                            NONE.equals(parts[3]) ? null : parts[3]));
                } catch (NumberFormatException ignore) {
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "load: " + e);
        }
        return map;
    }

    /**
     * Writes to a temporary file and then renames it over the target, so a failed write leaves the
     * earlier cache in place. Paths holding a tab or newline are skipped because they would break
     * the line format.
     */
    private static void save(Context context, Map<String, Entry> map) {
        File target = new File(context.getFilesDir(), FILE);
        File temp = new File(context.getFilesDir(), FILE + ".tmp");
        try (Writer writer = new OutputStreamWriter(
                new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, Entry> e : map.entrySet()) {
                if (e.getKey().indexOf('\t') >= 0 || e.getKey().indexOf('\n') >= 0) continue;
                Entry v = e.getValue();
                writer.write(e.getKey() + "\t" + v.length + "\t" + v.modified + "\t"
                        + (v.hash == null ? NONE : v.hash) + "\n");
            }
        } catch (Exception e) {
            Log.w(TAG, "save: " + e);
            return;
        }
        if (!temp.renameTo(target)) Log.w(TAG, "save: rename failed");
    }

    /**
     * Size and modified time identify the file version the hash belongs to; hash is null when that
     * version has no mark.
     */
    private static final class Entry {
        final long length;
        final long modified;
        final String hash;

        Entry(long length, long modified, String hash) {
            this.length = length;
            this.modified = modified;
            this.hash = hash;
        }
    }
}
