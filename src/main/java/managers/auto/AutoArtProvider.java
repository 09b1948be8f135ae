package managers.auto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvinix.music_pitcher.MusicService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves art to Android Auto as content:// URIs: the user's default image and station icons,
 * which the car host cannot fetch from the web itself. A remote icon is downloaded once into the
 * cache and served from there; only icons this process handed out through
 * {@link #remoteArtUri(Context, String)} are ever fetched.
 */
public class AutoArtProvider extends ContentProvider {

    private static final String TAG = AutoArtProvider.class.getName();

    /** Authority: the package name plus this suffix (the manifest declares the same). */
    public static final String AUTHORITY_SUFFIX = ".autoart";

    /**
     * The first path segment; the second is the token.
     */
    private static final String PATH_DEFAULT = "default";
    private static final String PATH_REMOTE = "remote";
    private static final String CACHE_DIR = "auto_art";

    /**
     * Timeouts for one remote icon download in cachedRemote.
     */
    private static final int CONNECT_TIMEOUT_MS = 6_000;
    private static final int READ_TIMEOUT_MS = 10_000;
    /** Larger bodies are not art for a car screen. */
    private static final int MAX_IMAGE_BYTES = 4_000_000;
    /** The oldest cached icons are dropped past this count. */
    private static final int MAX_CACHED_FILES = 300;

    /** Token (hash of the URL) to the web URL it stands for. */
    private static final ConcurrentHashMap<String, String> REMOTE = new ConcurrentHashMap<>();

    public static String authority(Context context) {
        return context.getPackageName() + AUTHORITY_SUFFIX;
    }

    /**
     * URI of the user's default image ("default_image"), or null when none is set or its file is
     * gone. The token in the path changes with the file, so the car reloads a replaced image.
     */
    public static String defaultArtUriOrNull(Context context) {
        try {
            // Also null when the database is not ready yet.
            File file = defaultImageFile();
            if (file == null) return null;
            return "content://" + authority(context) + "/" + PATH_DEFAULT + "/"
                    + token(file.getAbsolutePath() + "|" + file.lastModified());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** URI under which this provider serves the given web image (a usable URL, see AutoArtRules). */
    public static String remoteArtUri(Context context, String httpUrl) {
        try {
            if (httpUrl == null || httpUrl.isEmpty()) return null;
            // The same URL always gives the same token, so repeated calls share one cache file.
            String token = token(httpUrl);
            REMOTE.put(token, httpUrl);
            return "content://" + authority(context) + "/" + PATH_REMOTE + "/" + token;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * android.resource URI of a drawable (or mipmap) of the app by name, or null when the app has
     * no resource of that name.
     */
    public static String resArtUri(Context context, String resourceName) {
        try {
            if (resourceName == null || resourceName.isEmpty()) return null;
            String pkg = context.getPackageName();
            int id = context.getResources().getIdentifier(resourceName, "drawable", pkg);
            // Drawables are looked up first, mipmaps only when no drawable has that name.
            if (id == 0) id = context.getResources().getIdentifier(resourceName, "mipmap", pkg);
            if (id == 0) return null;
            return "android.resource://" + pkg + "/" + id;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; all state is static and filled by the URI helpers.
        return true;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // Art is only ever read.
        if (mode.contains("w")) throw new FileNotFoundException("read only");
        // Exactly two segments, kind then token; anything else is not found.
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2) throw new FileNotFoundException(uri.toString());
        String kind = segments.get(0);
        String token = segments.get(1);
        File file;
        if (PATH_DEFAULT.equals(kind)) {
            file = defaultImageFile();
            // A token of an older default image no longer matches and is not served.
            if (file == null || !token.equals(tokenQuiet(file.getAbsolutePath() + "|" + file.lastModified()))) {
                throw new FileNotFoundException(uri.toString());
            }
        } else if (PATH_REMOTE.equals(kind)) {
            file = cachedRemote(token);
        } else {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // The same type for every URI; the bytes are not inspected.
        return "image/*";
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // No rows; this provider serves files only, and the write calls below change nothing.
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }

    /** The cached copy of a remote icon, downloading it first when it is not cached yet. */
    private File cachedRemote(String token) throws FileNotFoundException {
        Context context = getContext();
        // getContext is null until the provider is attached.
        if (context == null) throw new FileNotFoundException(token);
        File dir = new File(context.getCacheDir(), CACHE_DIR);
        File file = new File(dir, token);
        // A zero-length file counts as not cached and is fetched again.
        if (file.isFile() && file.length() > 0) return file;
        String url = REMOTE.get(token);
        // Only URLs handed out by remoteArtUri in this process are fetched.
        if (url == null) throw new FileNotFoundException(token);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new FileNotFoundException(token);
        File staging = new File(dir, token + ".tmp");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) throw new FileNotFoundException("HTTP " + code);
            String type = conn.getContentType();
            // An error page served with 200 is not an image.
            if (type != null && type.toLowerCase().startsWith("text/")) throw new FileNotFoundException("not an image");
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(staging)) {
                byte[] buf = new byte[8192];
                int read, total = 0;
                while ((read = in.read(buf)) > 0) {
                    total += read;
                    // For example, a body of 4,000,001 bytes fails, while 4,000,000 passes.
                    if (total > MAX_IMAGE_BYTES) throw new FileNotFoundException("too large");
                    out.write(buf, 0, read);
                }
            }
            // Written under a staging name and renamed, so a half-written file is never served.
            if (staging.length() == 0 || !staging.renameTo(file)) throw new FileNotFoundException(token);
            // Trimming happens after each download, once the new file is in place.
            trimCache(dir);
            return file;
        } catch (FileNotFoundException e) {
            // The staging file is removed and the same exception rethrown.
            staging.delete();
            throw e;
        } catch (Exception e) {
            staging.delete();
            Log.d(TAG, "art not fetched: " + e.getMessage());
            // Any other failure is reported to the host only as not found for the token.
            throw new FileNotFoundException(token);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static void trimCache(File dir) {
        File[] files = dir.listFiles();
        if (files == null || files.length <= MAX_CACHED_FILES) return;
        // Oldest modification first; with 305 files, the 5 oldest are deleted. Staging files count
        // toward the total too.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length - MAX_CACHED_FILES; i++) {
            files[i].delete();
        }
    }

    /**
     * A stored path that is missing or not a regular file gives null.
     */
    private static File defaultImageFile() {
        if (MusicService.localDataBase == null) return null;
        String path = MusicService.localDataBase.getString("default_image");
        if (path == null || path.isEmpty()) return null;
        File file = new File(path);
        return file.isFile() ? file : null;
    }

    private static String tokenQuiet(String text) {
        try {
            return token(text);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * SHA-1 of the UTF-8 text, each byte written as two lowercase hex digits, for 40 characters in
     * all.
     */
    private static String token(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
