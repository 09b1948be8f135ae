/*
 * Resolves a device name to a stored figure image, reporting the result to a callback on the main
 * thread. A per-device JSON entry in SharedPreferences records whether an earlier lookup found an
 * image ("img" plus its file name) or nothing ("none"), and when it ran. On a cache miss that the
 * lookup policy allows, a background task searches Bing images, ranks the results with
 * FigureMatcher, downloads candidates, cuts the figure out with FigureCutout and stores it as a
 * PNG. Concurrent requests for the same device share one lookup through IN_FLIGHT, and each lookup
 * counts against a daily budget kept in the same preferences.
 */
package managers.devicefigure;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import managers.background.ThreadPoolManager;

import org.json.JSONObject;

/**
 * Where device figures come from: the on-device cache or a live image lookup (ranked through
 * {@link FigureMatcher}). Lookup failures degrade to null, i.e. the caller's built-in art.
 */
public final class DeviceFigureRepository {

    /**
     * Receives the parsed device and either the stored PNG or null; post always delivers it on the
     * main looper.
     */
    public interface Callback { void onFigure(DeviceName device, File image); }

    private static final String TAG = "DeviceFigure";
    /**
     * Name of the SharedPreferences file; DIR, though equal in text, names a subfolder of the
     * app's files directory.
     */
    private static final String PREFS = "device_figures";
    private static final String DIR = "device_figures";

    /** One search + a few fetches must fit inside this; past it we give up and keep the art. */
    private static final long BUDGET_MS = 45_000L;
    /**
     * Upper bounds only: get lowers each to the time left before the lookup deadline.
     */
    private static final int CONNECT_TIMEOUT_MS = 6_000;
    private static final int READ_TIMEOUT_MS = 8_000;
    /**
     * Only this many of the ranked candidates are downloaded per search.
     */
    private static final int CANDIDATES_TO_TRY = 4;
    private static final int MAX_PAGE_BYTES = 1_500_000;
    private static final int MAX_IMAGE_BYTES = 4_000_000;
    /** Stored figures are downscaled to this. */
    private static final int OUT_SIZE = 512;
    /** The candidate decode target, used for the cutout and the trim. */
    private static final int WORK_SIZE = 640;
    /**
     * Sent as the User-Agent on every request made by get.
     */
    private static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/129.0 Safari/537.36";

    /**
     * Used by post so callbacks run on the main thread whichever thread finished the lookup.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Dedupes live lookups per device. */
    private static final Map<String, InFlight> IN_FLIGHT = new HashMap<>();

    /**
     * One running lookup: its start time and every callback waiting on it, read and written only
     * while holding the IN_FLIGHT lock.
     */
    private static final class InFlight {
        final long startedAtMs = System.currentTimeMillis();
        final List<Callback> waiting = new ArrayList<>();
    }

    private DeviceFigureRepository() {}

    /** The previously found figure, if we still have it. No I/O beyond a file-exists check. */
    public static File cachedImage(Context context, DeviceName device) {
        // Only an entry whose status is "img" counts, and its "f" file must still exist under dir;
        // a missing file, bad JSON or any exception all give null.
        try {
            SharedPreferences prefs = prefs(context);
            JSONObject entry = entry(prefs, device);
            if (entry == null || !"img".equals(entry.optString("s"))) return null;
            File file = new File(dir(context), entry.optString("f"));
            return file.isFile() ? file : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolve a figure for {@code rawName} and report back on the main thread. Delivers the cache
     * immediately when present; otherwise fetches off the main thread and delivers the result
     * (null on miss -> caller keeps its category asset).
     */
    public static void load(Context context, String rawName, Callback callback) {
        DeviceName device = DeviceName.parse(rawName);
        Context app = context.getApplicationContext();
        File cached = cachedImage(app, device);
        // Answer at once on a cache hit, for names marked not to be looked up, or when the policy
        // refuses; in the last two cases cached is null.
        if (cached != null || !device.lookup || !mayLookUp(app, device)) {
            post(callback, device, cached);
            return;
        }
        synchronized (IN_FLIGHT) {
            InFlight existing = IN_FLIGHT.get(device.key());
            // Joins a lookup started less than 2 × BUDGET_MS (90 s) ago: one started 50 s ago is
            // joined, while one started 100 s ago is replaced by a new flight.
            if (existing != null && System.currentTimeMillis() - existing.startedAtMs < BUDGET_MS * 2) {
                if (callback != null) existing.waiting.add(callback);
                return;
            }
            InFlight flight = new InFlight();
            if (callback != null) flight.waiting.add(callback);
            IN_FLIGHT.put(device.key(), flight);
        }
        ThreadPoolManager.getThreadPoolManager().runTask(() -> {
            File result = null;
            try {
                // Counted before the lookup, so a lookup that throws still uses up budget.
                countLookup(app);
                result = lookUp(app, device, System.currentTimeMillis() + BUDGET_MS);
                // Also stores a null result as "none" with a timestamp, which mayLookUp hands to
                // the policy on later calls.
                remember(app, device, result);
            } catch (Throwable t) {
                Log.w(TAG, "lookup failed for " + device.name, t);
            }
            List<Callback> waiting;
            synchronized (IN_FLIGHT) {
                // The entry is removed under the lock so a load arriving later starts a fresh
                // lookup; callbacks are posted outside the lock.
                InFlight done = IN_FLIGHT.remove(device.key());
                waiting = done == null ? new ArrayList<>() : done.waiting;
            }
            for (Callback waiter : waiting) post(waiter, device, result);
        });
    }

    /** Transparent-background results first (up to three searches), then large images
     *  (up to two searches). */
    private static File lookUp(Context app, DeviceName device, long deadline) throws Exception {
        // Worst case is 3 + 2 searches with up to 4 downloads each, all bounded by the single
        // deadline.
        for (boolean transparent : new boolean[]{true, false}) {
            int attempts = transparent ? 3 : 2;
            for (int i = 0; i < attempts; i++) {
                if (System.currentTimeMillis() > deadline) return null;
                String html = search(device.query(), transparent, deadline);
                List<FigureMatcher.Candidate> candidates = FigureMatcher.parseBing(html);
                List<FigureMatcher.Scored> ranked = FigureMatcher.pick(device, candidates, transparent);
                for (int c = 0; c < Math.min(CANDIDATES_TO_TRY, ranked.size()); c++) {
                    if (System.currentTimeMillis() > deadline) return null;
                    File saved = tryCandidate(app, device, ranked.get(c).candidate, deadline);
                    if (saved != null) {
                        Log.d(TAG, device.name + " -> " + ranked.get(c).candidate.pageUrl
                                + " (" + ranked.get(c).score + ")");
                        return saved;
                    }
                }
                // Search again only when nothing was picked and the result set looks unrelated.
                if (!ranked.isEmpty() || !FigureMatcher.unrelatedSet(device, candidates)) break;
                Thread.sleep(1200);
            }
        }
        Log.d(TAG, device.name + " -> category figure");
        return null;
    }

    private static String search(String query, boolean transparent, long deadline) throws Exception {
        // Sent as the qft parameter; the request asks for the first 35 results.
        String filter = transparent ? "+filterui:photo-transparent" : "+filterui:imagesize-large";
        String url = "https://www.bing.com/images/async?q=" + URLEncoder.encode(query, "UTF-8")
                + "&first=0&count=35&mmasync=1&qft=" + URLEncoder.encode(filter, "UTF-8");
        return new String(get(url, MAX_PAGE_BYTES, false, deadline), StandardCharsets.UTF_8);
    }

    /** Fetch one candidate, cut the figure out of a studio shot, trim, scale, store.
     *  Null = this candidate was unusable (the caller tries the next one). */
    private static File tryCandidate(Context app, DeviceName device,
                                     FigureMatcher.Candidate candidate, long deadline) {
        Bitmap decoded = null;
        Bitmap fitted = null;
        Bitmap trimmed = null;
        Bitmap scaled = null;
        try {
            byte[] bytes = get(candidate.imageUrl, MAX_IMAGE_BYTES, true, deadline);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode reads the size without allocating pixels; undecodable bytes
            // leave the size at -1, so they fail the 200 px check too.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth < 200 || bounds.outHeight < 200) return null;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            // Doubles the sample size while the next halving would still leave the long edge at
            // least WORK_SIZE: for 3000 px, 1500 and 750 pass and 375 fails, so it samples by 4
            // and decodes about 750 px before scaleToFit brings it to 640.
            while (Math.max(bounds.outWidth, bounds.outHeight) / (opts.inSampleSize * 2) >= WORK_SIZE) {
                opts.inSampleSize *= 2;
            }
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            if (decoded == null) return null;

            fitted = scaleToFit(decoded, WORK_SIZE);
            // Only studio shots are cut out; any other image is skipped.
            int w = fitted.getWidth(), h = fitted.getHeight();
            int[] px = new int[w * h];
            fitted.getPixels(px, 0, w, 0, 0, w, h);
            if (!FigureCutout.isStudioShot(px, w, h)) return null;
            // keep has the same w × h layout as px and becomes the cutout bitmap; trim is read
            // below as left, top, right, bottom.
            int[] keep = FigureCutout.figure(px, w, h);
            int[] trim = FigureCutout.contentBounds(keep, w, h);
            if (trim == null) return null;
            // Too little content survived: not a figure.
            if (trim[2] - trim[0] < w / 6 || trim[3] - trim[1] < h / 6) return null;
            Bitmap cutout = Bitmap.createBitmap(keep, w, h, Bitmap.Config.ARGB_8888);
            trimmed = Bitmap.createBitmap(cutout, trim[0], trim[1],
                    trim[2] - trim[0], trim[3] - trim[1]);
            // createBitmap can return its source when the crop covers the whole bitmap, so cutout
            // is recycled only when it differs from trimmed.
            if (trimmed != cutout) cutout.recycle();

            scaled = scaleToFit(trimmed, OUT_SIZE);
            File out = dir(app);
            if (!out.isDirectory() && !out.mkdirs()) return null;
            // Named from the device key's truncated SHA-1, so a new figure for the same device
            // replaces the old file.
            File target = new File(out, sha1(device.key()) + ".png");
            // Written to a .tmp file and renamed, so a failed or partial write never stands in
            // place of the target; the existing target is deleted first because renameTo may fail
            // when it exists.
            File staging = new File(out, target.getName() + ".tmp");
            boolean wrote;
            try (FileOutputStream fos = new FileOutputStream(staging)) {
                wrote = scaled.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            if (!wrote || staging.length() == 0) { staging.delete(); return null; }
            if (target.exists() && !target.delete()) { staging.delete(); return null; }
            if (!staging.renameTo(target)) { staging.delete(); return null; }
            return target;
        } catch (Exception e) {
            Log.d(TAG, "candidate skipped: " + e.getMessage());
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        } finally {
            // The list may repeat a bitmap, because scaleToFit returns its input when it is
            // already small enough; recycle skips the repeats.
            recycle(decoded, fitted, trimmed, scaled);
        }
    }

    private static byte[] get(String url, int capBytes, boolean imageFetch, long deadline)
            throws Exception {
        // Any non-https URL, including one taken from search results, is refused before
        // connecting.
        if (!url.startsWith("https://")) throw new IllegalArgumentException("https only");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) throw new IllegalStateException("deadline");
            // Each cast is within int range because the minimum is at most 8000.
            conn.setConnectTimeout((int) Math.min(CONNECT_TIMEOUT_MS, remaining));
            conn.setReadTimeout((int) Math.min(READ_TIMEOUT_MS, remaining));
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", UA);
            conn.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
            if (imageFetch) {
                conn.setRequestProperty("Accept", "image/png,image/webp,image/jpeg,image/*;q=0.8");
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
            // A 2xx response may still be a text page rather than an image.
            if (imageFetch) {
                String type = conn.getContentType();
                if (type != null && type.toLowerCase().startsWith("text/")) {
                    throw new IllegalStateException("not an image");
                }
                // getURL gives the address after redirects, so this catches a redirect away from
                // https.
                if (!conn.getURL().getProtocol().equals("https")) {
                    throw new IllegalStateException("redirected off https");
                }
            }
            try (InputStream in = conn.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192];
                int read, total = 0;
                // The cap is checked before writing, so the buffer never holds more than capBytes;
                // the deadline is rechecked after every chunk.
                while ((read = in.read(buf)) > 0) {
                    total += read;
                    if (total > capBytes) throw new IllegalStateException("too large");
                    if (System.currentTimeMillis() > deadline) throw new IllegalStateException("deadline");
                    out.write(buf, 0, read);
                }
                return out.toByteArray();
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * An "img" status goes to the policy as null; a missing entry passes time 0, and a budget
     * never counted passes day -1 and 0 used.
     */
    private static boolean mayLookUp(Context app, DeviceName device) {
        SharedPreferences prefs = prefs(app);
        JSONObject entry = entry(prefs, device);
        String status = entry == null ? null : entry.optString("s", null);
        return FigureLookupPolicy.mayLookUp(
                "img".equals(status) ? null : status,
                entry == null ? 0 : entry.optLong("at"),
                prefs.getLong("budget_day", -1),
                prefs.getInt("budget_used", 0),
                System.currentTimeMillis());
    }

    private static void countLookup(Context app) {
        SharedPreferences prefs = prefs(app);
        long now = System.currentTimeMillis();
        int used = FigureLookupPolicy.usedAfterOneMore(
                prefs.getLong("budget_day", -1), prefs.getInt("budget_used", 0), now);
        // The day is stored as whole days since the epoch, now / 86,400,000, in UTC.
        prefs.edit().putLong("budget_day", now / 86_400_000L).putInt("budget_used", used).apply();
    }

    private static void remember(Context app, DeviceName device, File file) {
        try {
            JSONObject entry = new JSONObject();
            // The stored value looks like {"s":"img","at":<millis>,"f":"<hex>.png"} under the key
            // "k:" plus the device key; failures are dropped.
            entry.put("s", file != null ? "img" : "none");
            entry.put("at", System.currentTimeMillis());
            if (file != null) entry.put("f", file.getName());
            prefs(app).edit().putString("k:" + device.key(), entry.toString()).apply();
        } catch (Exception ignored) {}
    }

    private static JSONObject entry(SharedPreferences prefs, DeviceName device) {
        String raw = prefs.getString("k:" + device.key(), null);
        if (raw == null) return null;
        // An entry that is not valid JSON is treated as absent.
        try { return new JSONObject(raw); } catch (Exception e) { return null; }
    }

    private static SharedPreferences prefs(Context app) {
        // Goes through getApplicationContext each time, so callers may pass any Context.
        return app.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static File dir(Context app) {
        return new File(app.getApplicationContext().getFilesDir(), DIR);
    }

    private static Bitmap scaleToFit(Bitmap source, int longEdge) {
        int w = source.getWidth(), h = source.getHeight();
        int longest = Math.max(w, h);
        // Returns the same instance when no scaling is needed; otherwise keeps the ratio, so
        // 1000×500 with 640 gives a scale of 0.64 and 640×320.
        if (longest <= longEdge) return source;
        float scale = longEdge / (float) longest;
        return Bitmap.createScaledBitmap(source, Math.max(1, Math.round(w * scale)),
                Math.max(1, Math.round(h * scale)), true);
    }

    private static void recycle(Bitmap... bitmaps) {
        Set<Bitmap> seen = new HashSet<>();
        for (Bitmap bitmap : bitmaps) {
            // seen.add returns false for a bitmap already handled, so no bitmap is recycled twice.
            if (bitmap != null && seen.add(bitmap) && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    private static String sha1(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // Uses the first 10 of the 20 digest bytes, giving a 20-character hex name.
        for (int i = 0; i < 10; i++) hex.append(String.format("%02x", digest[i]));
        return hex.toString();
    }

    private static void post(Callback callback, DeviceName device, File file) {
        // A null callback is allowed and skipped; an exception thrown by a callback is logged on
        // the main thread rather than propagated.
        if (callback == null) return;
        MAIN.post(() -> {
            try { callback.onFigure(device, file); } catch (Exception e) {
                Log.w(TAG, "figure callback", e);
            }
        });
    }
}
