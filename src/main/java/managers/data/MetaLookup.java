package managers.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelvinix.music_pitcher.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import managers.background.ThreadPoolManager;

import org.json.JSONObject;

/**
 * Looks track metadata up at the meta api next to the parse endpoint. Answers,
 * misses included, are cached for as long as the app runs.
 *
 * The callback always runs on the main thread.
 */
public final class MetaLookup {

    public interface Callback {

        void found(JSONObject info);
    }

    private static final Map<String, JSONObject> CACHE = new HashMap<>();
    private static final JSONObject MISS = new JSONObject();

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private MetaLookup() {
    }

    public static void track(final Context context, final String artist,
                             final String title, final Callback cb) {

        final String key = (artist + "\u0001" + title).toLowerCase(Locale.ROOT);

        synchronized (CACHE) {
            if (CACHE.containsKey(key)) {
                final JSONObject hit = CACHE.get(key);
                MAIN.post(() -> cb.found(hit == MISS ? null : hit));
                return;
            }
        }

        final String endpoint = context.getApplicationContext().getString(R.string.parse_endpoint);

        ThreadPoolManager.getThreadPoolManager().runTask(() -> {
            JSONObject data = null;
            boolean cacheable = false;
            HttpURLConnection uc = null;
            try {
                final String base = endpoint.replaceAll("/parse/?$", "");
                final URL url = new URL(base + "/api/meta/track"
                        + "?artist=" + URLEncoder.encode(artist, "UTF-8")
                        + "&title=" + URLEncoder.encode(title, "UTF-8"));
                uc = (HttpURLConnection) url.openConnection();
                uc.setConnectTimeout(8000);
                uc.setReadTimeout(12000);
                if (uc.getResponseCode() == 200) {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream in = uc.getInputStream()) {
                        final byte[] chunk = new byte[8192];
                        int read;
                        while ((read = in.read(chunk)) > 0) {
                            bytes.write(chunk, 0, read);
                        }
                    }
                    final JSONObject body = new JSONObject(bytes.toString("UTF-8"));
                    if (body.optBoolean("ok", false)) {
                        data = body.optJSONObject("data");
                    }
                    // a miss the server flags for retry is not cached
                    if (body.optBoolean("ok", false) || !body.optBoolean("retry", false)) {
                        cacheable = true;
                    }
                }
            } catch (Exception ignore) {
                // network or parse failure: the callback still runs
            } finally {
                if (uc != null) uc.disconnect();
            }
            if (cacheable) {
                synchronized (CACHE) {
                    CACHE.put(key, data == null ? MISS : data);
                }
            }
            final JSONObject result = data;
            MAIN.post(() -> cb.found(result));
        });
    }
}
