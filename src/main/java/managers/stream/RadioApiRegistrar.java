/*
 * Learns RadioAPI stream ids for stations, keeps them in local storage, and looks them up by
 * station key or stream url. scheduleAutoRegistrationIfNeeded filters a station and queues one
 * delayed task. If that task is still current when it fires, it calls register, which stamps the
 * attempt, posts the station, and stores the answer's stream_id under the station key. Only one
 * registration is pending at a time: pendingTask and pendingKey are shared static state guarded by
 * lock. The learned ids and the attempt stamps are JSON strings read and written through
 * MusicService.localDataBase.
 */
package managers.stream;

import android.content.Context;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;

import java.util.Iterator;
import java.util.concurrent.ScheduledFuture;

import managers.background.NetworkHelper;
import managers.background.ThreadPoolManager;

import objects.StreamingPlaylistItem;

import org.json.JSONObject;

// Learns RadioAPI stream ids for stations the seed mapping does not know. A station that has been
// listened to for a while is registered with RadioAPI; the stream_id it answers with is kept
// locally and used from then on, like an entry of the seed mapping.
public final class RadioApiRegistrar {

    private static String TAG = RadioApiRegistrar.class.getName();

    // Registration endpoint beside the metadata one: takes the station, answers with its stream_id.
    public static String RADIO_API_REGISTER_URL = "https://openapi.streamafrica.cloud/register";

    // Learned ids, JSON: { "<station key>": { "stream_id": ..., "url": <normalized stream url> } }
    private static final String KEY_LEARNED = "radioapi_learned";
    // Last registration attempt per station key, JSON: { "<station key>": <epoch ms> }
    private static final String KEY_ATTEMPTS = "radioapi_register_attempts";

    // Only stations still playing after this long are registered, not every station skipped past.
    private static final long REGISTER_DELAY_MS = 20 * 1000L;
    // A station whose registration gave nothing is not tried again before this.
    private static final long RETRY_AFTER_MS = 7L * 24 * 60 * 60 * 1000;

    /**
     * Guards pendingTask and pendingKey, and the read-modify-write of the learned JSON in
     * register.
     */
    private static final Object lock = new Object();
    /**
     * With pendingKey, the single scheduled registration; scheduling another station cancels it.
     */
    private static ScheduledFuture<?> pendingTask = null;
    private static String pendingKey = null;

    private RadioApiRegistrar() {}

    // Stable identity of a station for everything keyed per station: its directory uuid.
    // Null when the item has none (callers then key by stream url).
    public static String stationKeyOf(StreamingPlaylistItem item) {
        try {
            if (item == null || item.getId() == null) {
                return null;
            }
            String id = item.getId().trim();
            // Blank ids and the literal text "null" both count as missing.
            if (id.length() == 0 || id.equalsIgnoreCase("null")) {
                return null;
            }
            // Trimmed and lowercased, so ids differing only in case or in surrounding spaces share
            // a key: " AbC " becomes "uuid:abc".
            return "uuid:" + id.toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // The stream_id learned for this station, by its key first, then by its stream url.
    public static String findLearnedStreamId(StreamingPlaylistItem item) {
        try {
            if (item == null) {
                return null;
            }
            JSONObject learned = readJson(KEY_LEARNED);
            String key = stationKeyOf(item);

            if (key != null) {
                // The key lookup wins even when another entry's url would also match.
                JSONObject entry = learned.optJSONObject(key);
                if (entry != null && entry.optString("stream_id", "").length() > 0) {
                    return entry.optString("stream_id");
                }
            }

            // Fallback for items without a key, or whose key was never learned: every entry is
            // scanned, and the first whose stored url matches by urlsMatch is used.
            String itemUrl = RadioApiHelper.normalizeStreamUrl(item.getItemUrl());
            if (itemUrl == null || itemUrl.length() == 0) {
                return null;
            }
            Iterator<String> keys = learned.keys();
            while (keys.hasNext()) {
                JSONObject entry = learned.optJSONObject(keys.next());
                if (entry == null) {
                    continue;
                }
                String streamId = entry.optString("stream_id", "");
                if (streamId.length() > 0 && RadioApiHelper.urlsMatch(itemUrl, entry.optString("url", ""))) {
                    return streamId;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Schedules one registration for a station without a known stream_id, unless one is already
    // pending for it, it was learned meanwhile, or it was tried recently.
    public static void scheduleAutoRegistrationIfNeeded(final Context context, final StreamingPlaylistItem item) {
        try {
            if (context == null || item == null) {
                return;
            }
            final String key = stationKeyOf(item);
            final String url = RadioApiHelper.normalizeStreamUrl(item.getItemUrl());
            // Without a uuid the answer could not be kept apart from other stations.
            if (key == null || url == null || url.length() == 0) {
                return;
            }
            if (findLearnedStreamId(item) != null) {
                return;
            }
            // optLong gives 0 for a station never tried, which the next check treats as "no
            // attempt yet".
            long lastAttempt = readJson(KEY_ATTEMPTS).optLong(key, 0L);
            // With the seven-day window, a station tried three days ago is skipped, while one
            // tried eight days ago is scheduled again.
            if (lastAttempt > 0 && System.currentTimeMillis() - lastAttempt < RETRY_AFTER_MS) {
                return;
            }

            synchronized (lock) {
                // The same station already waiting keeps its existing timer, so repeated calls
                // while it plays don't restart the delay.
                if (key.equals(pendingKey) && pendingTask != null && !pendingTask.isDone()) {
                    return;
                }
                // Any other station's pending registration is dropped; only the latest station can
                // be registered.
                cancelPendingLocked();
                // Only the application context is captured by the delayed task, not the caller's
                // context.
                final Context appContext = context.getApplicationContext();
                final String name = item.getItemName();
                final String stationId = item.getId();
                pendingKey = key;
                pendingTask = ThreadPoolManager.getThreadPoolManager().runDelayedTask(new Runnable() {
                    public void run() {
                        synchronized (lock) {
                            // Cancelled or replaced by another station meanwhile.
                            if (!key.equals(pendingKey)) {
                                return;
                            }
                            // Cleared before register runs, so a later schedule for this station
                            // is no longer blocked by this task.
                            pendingKey = null;
                            pendingTask = null;
                        }
                        // Runs outside the lock, so the network call doesn't block scheduling or
                        // cancelling.
                        register(appContext, key, stationId, name, url);
                    }
                }, REGISTER_DELAY_MS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Drops a registration that has not started yet (the station session ended).
    public static void cancelPending() {
        synchronized (lock) {
            cancelPendingLocked();
        }
    }

    private static void cancelPendingLocked() {
        if (pendingTask != null) {
            ThreadPoolManager.getThreadPoolManager().removeDelayedTask(pendingTask);
        }
        pendingTask = null;
        pendingKey = null;
    }

    private static void register(Context context, String key, String stationId, String name, String url) {
        try {
            // The attempt is stamped first, so a failing registration is not repeated at once.
            JSONObject attempts = readJson(KEY_ATTEMPTS);
            // Stamped before the request, so a failed or declined registration still waits
            // RETRY_AFTER_MS before the next try.
            attempts.put(key, System.currentTimeMillis());
            writeJson(KEY_ATTEMPTS, attempts);

            JSONObject body = new JSONObject();
            body.put("stationuuid", stationId);
            body.put("name", name != null ? name : "");
            body.put("url", url);

            String[] result = NetworkHelper.createPOSTRequest(context, RADIO_API_REGISTER_URL, body.toString());
            // The helper's result is read as a status in slot 0 and a body in slot 1; a null
            // result, an "error" status or an empty body ends the attempt.
            if (result == null || "error".equalsIgnoreCase(result[0]) || result[1] == null || result[1].length() == 0) {
                Log.d(TAG, "RadioAPI registration gave no answer for " + key);
                return;
            }

            JSONObject answer = new JSONObject(result[1]);
            String streamId = answer.optString("stream_id", "");
            // An answer with status "error" or without a stream_id is treated as declined, and
            // nothing is stored.
            if ("error".equalsIgnoreCase(answer.optString("status")) || streamId.length() == 0) {
                Log.d(TAG, "RadioAPI registration declined for " + key + ": " + answer.optString("message"));
                return;
            }

            JSONObject entry = new JSONObject();
            entry.put("stream_id", streamId);
            entry.put("url", url);
            // The learned JSON is read, changed and written back as one step under the lock.
            synchronized (lock) {
                JSONObject learned = readJson(KEY_LEARNED);
                learned.put(key, entry);
                writeJson(KEY_LEARNED, learned);
            }
            Log.d(TAG, "RadioAPI learned stream_id " + streamId + " for " + key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns an object: an empty one when there is no database, no stored value, or text
     * that doesn't parse, so callers need no null checks.
     */
    private static JSONObject readJson(String prefKey) {
        try {
            if (MusicService.localDataBase != null) {
                String raw = MusicService.localDataBase.getString(prefKey);
                if (raw != null && raw.length() > 0) {
                    return new JSONObject(raw);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Without a database the write is silently dropped.
     */
    private static void writeJson(String prefKey, JSONObject value) {
        if (MusicService.localDataBase != null) {
            MusicService.localDataBase.putString(prefKey, value.toString());
        }
    }
}
