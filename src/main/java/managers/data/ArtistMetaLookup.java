/*
 * Blocking HTTP helpers. ask and askGenre send a name through getMeta to the meta api, whose base
 * comes from the parse endpoint string, and hand the code and body to ArtistMeta or GenreArt to
 * interpret. download saves a picture through a temporary file, and musicBrainz fetches XML with
 * process-wide spacing of one request a second. Every failure is logged and turned into a fallback
 * value (RETRY, false or null) rather than thrown.
 */
package managers.data;

import android.content.Context;
import android.util.Log;

import com.pelvinix.music_pitcher.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import objects.ArtistMeta;
import objects.GenreArt;

/**
 * The network side of the artist and genre picture lookups: the meta api next to the parse
 * endpoint (as MetaLookup's track lookup) for an artist's photo and bio and a genre's picture or
 * covers, MusicBrainz searches, and picture downloads. Every call blocks; callers run it off the
 * main thread.
 */
public final class ArtistMetaLookup {

    private static final String TAG = ArtistMetaLookup.class.getName();

    /**
     * MusicBrainz asks every client to name itself and to send at most one request a second.
     */
    private static final String USER_AGENT = "432Player/1.0";
    private static final long MUSICBRAINZ_INTERVAL_MS = 1000;
    private static final long MUSICBRAINZ_WAIT_MAX_MS = 10000;
    /**
     * When the last MusicBrainz request was let through; shared by every caller and guarded by the
     * class lock.
     */
    private static long lastMusicBrainzAt = 0;

    private ArtistMetaLookup() {
    }

    /**
     * The artist's photo and bio. A name not worth asking is NOT_FOUND without a request; no
     * answer at all is RETRY.
     */
    public static ArtistMeta.Answer ask(Context context, String artist) {
        // queryName decides whether a name is worth a request; null means no request is made at
        // all.
        String name = ArtistMeta.queryName(artist);
        if (name == null) {
            return ArtistMeta.NOT_FOUND;
        }
        try {
            String[] reply = getMeta(context, "/api/meta/artist?name=" + URLEncoder.encode(name, "UTF-8"));
            // A transport failure arrives here as code 0 with a null body, which fromHttp
            // interprets; only an exception in this block, such as an encoding failure, gives
            // RETRY directly.
            return ArtistMeta.fromHttp(Integer.parseInt(reply[0]), reply[1]);
        } catch (Exception e) {
            e.printStackTrace();
            return ArtistMeta.RETRY;
        }
    }

    /**
     * The genre's picture or album covers, read as ask does.
     */
    public static GenreArt.Answer askGenre(Context context, String genre) {
        String name = GenreArt.queryName(genre);
        if (name == null) {
            return GenreArt.NOT_FOUND;
        }
        try {
            String[] reply = getMeta(context, "/api/meta/genre?name=" + URLEncoder.encode(name, "UTF-8"));
            return GenreArt.fromHttp(Integer.parseInt(reply[0]), reply[1]);
        } catch (Exception e) {
            e.printStackTrace();
            return GenreArt.RETRY;
        }
    }

    /**
     * {code, body} of a GET to the meta api; code "0" and a null body when nothing came back.
     */
    private static String[] getMeta(Context context, String pathAndQuery) {
        String endpoint = context.getApplicationContext().getString(R.string.parse_endpoint);
        // Strips a trailing "/parse" or "/parse/", so "…/parse" becomes "…" and the meta path is
        // appended to that base.
        String base = endpoint.replaceAll("/parse/?$", "");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            int code = connection.getResponseCode();
            // Only a 200 body is read; any other code comes back with a null body.
            String body = code == 200 ? readBody(connection.getInputStream()) : null;
            return new String[]{String.valueOf(code), body};
        } catch (Exception e) {
            Log.d(TAG, "getMeta failed: " + pathAndQuery + " " + e);
            return new String[]{"0", null};
        } finally {
            if (connection != null) {
                // Disconnects on every path, whether or not the request succeeded.
                connection.disconnect();
            }
        }
    }

    private static String readBody(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            // Loops until read reports the end of the stream; the bytes are decoded as UTF-8 only
            // once complete, so a multi-byte character split across chunks stays intact.
            while ((read = in.read(chunk)) > 0) {
                bytes.write(chunk, 0, read);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Downloads the picture at url into target (through a temporary file next to it, so a broken
     * download never replaces a good file). True only when a non-empty picture was written.
     */
    public static boolean download(String url, File target) {
        if (url == null || target == null) {
            return false;
        }
        // The temporary file sits beside the target, so the final rename stays within one folder.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() != 200) {
                Log.d(TAG, "download " + connection.getResponseCode() + ": " + url);
                return false;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) > 0) {
                    out.write(chunk, 0, read);
                }
            }
            boolean picture;
            try (InputStream in = new FileInputStream(part)) {
                // The saved file is judged by its content, not by the reply's headers, so an empty
                // reply or anything StorageHelper.isPicture rejects never reaches the target.
                picture = part.length() > 0 && StorageHelper.isPicture(in);
            }
            if (!picture) {
                Log.d(TAG, "download not a picture: " + url);
                return false;
            }
            // The old picture is removed only after the new one has passed the check; if it cannot
            // be deleted, the download is dropped and the old one is kept.
            if (target.exists() && !target.delete()) {
                return false;
            }
            return part.renameTo(target);
        } catch (Exception e) {
            Log.d(TAG, "download failed: " + url + " " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Removes any leftover part file on every path, including after a failed rename; after
            // a successful rename it no longer exists.
            if (part.exists()) {
                part.delete();
            }
        }
    }

    /**
     * The body of a MusicBrainz ws/2 request (XML), or null. Requests are spaced a second apart;
     * a 503 (rate limited) waits as its Retry-After says and asks once more.
     */
    public static String musicBrainz(String url) {
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpURLConnection connection = null;
            try {
                // The sleep happens inside the lock, so concurrent callers queue up and each is
                // let through at least a second after the previous one; three threads arriving
                // together go at roughly 0, 1 and 2 seconds.
                synchronized (ArtistMetaLookup.class) {
                    long wait = lastMusicBrainzAt + MUSICBRAINZ_INTERVAL_MS - System.currentTimeMillis();
                    if (wait > 0) {
                        Thread.sleep(wait);
                    }
                    // Stamped before the request is sent, so the spacing counts from the start of
                    // each request, not from its end.
                    lastMusicBrainzAt = System.currentTimeMillis();
                }
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setRequestProperty("Accept", "application/xml");
                int code = connection.getResponseCode();
                if (code == 200) {
                    return readBody(connection.getInputStream());
                }
                // Any code other than 200 or 503 ends without a retry.
                if (code != 503) {
                    Log.d(TAG, "musicBrainz " + code + ": " + url);
                    return null;
                }
                // The wait comes from ArtistMeta.retryAfterMs, given the header and the one- and
                // ten-second constants. A 503 on the second attempt ends the loop, and null is
                // returned.
                Thread.sleep(ArtistMeta.retryAfterMs(connection.getHeaderField("Retry-After"),
                        MUSICBRAINZ_INTERVAL_MS, MUSICBRAINZ_WAIT_MAX_MS));
            } catch (Exception e) {
                Log.d(TAG, "musicBrainz failed: " + url + " " + e);
                // An interrupted sleep also ends here, with null.
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return null;
    }
}
