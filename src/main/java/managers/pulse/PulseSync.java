package managers.pulse;

import android.os.Build;
import android.util.Log;

import com.pelvinix.music_pitcher.MusicService;
import com.parse.FunctionCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import objects.AnonIdentity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Syncs this device's usage to the Parse {@code Usage} class.
 *
 * The row is owned by the pushing user (no public read or write) and found by
 * this install's deviceKey, so every send for this device updates the same row.
 */
final class PulseSync {

    static final String CLASS = "Usage";
    private static final String TAG = "PulseSync";

    private PulseSync() {
    }

    /** Fields read from and written to the row. */
    static final String[] MERGED_FIELDS = {"sessionCount", "totalSongsPlayed", "songPlays",
            "totalRadioStationsPlayed", "totalListeningTime", "totalRadioTime", "songSeconds",
            "radioSeconds", "playCounts", "radioPlayCounts", "listeningHours", "equalizerUsage",
            "pitchShiftUsage", "weeklyStats", "monthlyStats", "lastPlayedSong", "lastPlayedRadio",
            "lastSession", "topTracks", "favoriteArtists", "favoriteGenres", "topRadioStations",
            "favoriteRadioStations", "pitchHistory"};

    /** Whether the language was already sent. */
    private static volatile boolean languageSent;

    /**
     * Sends the signed-in user's language once; a failed call lets the next one try again.
     */
    static void rememberLanguage(ParseUser owner) {
        if (languageSent) {
            return;
        }
        try {
            if (!PulseIdentity.isSignedIn(owner)) {
                return;
            }
            String language = Locale.getDefault().getLanguage();
            if (language == null || language.length() < 2) {
                return;
            }
            // Set before the call finishes so concurrent callers don't send it twice; the callback
            // clears it on failure.
            languageSent = true;
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("language", language);
            ParseCloud.callFunctionInBackground("setUserLanguage", params,
                    new FunctionCallback<Object>() {
                        @Override
                        public void done(Object result, ParseException e) {
                            // Let the next call try again.
                            if (e != null) {
                                languageSent = false;
                            }
                        }
                    });
        } catch (Exception e) {
            // Never let this reach the usage push.
        }
    }

    private static final int PUSHED = 0;
    private static final int FAILED = 1;

    /** The server refused this session. */
    private static final int SESSION_GONE = 2;

    /** The failure is one that waiting can mend (see {@link PulseRetry#isNetwork}). */
    private static final int WAIT_OUT = 3;

    /** Whether the last push failed for a reason waiting can mend. */
    private static volatile boolean lastFailureWaitsOut;

    /**
     * Whether the last failed push failed for a reason a wait would mend.
     */
    static boolean lastFailureWaitsOut() {
        return lastFailureWaitsOut;
    }

    /**
     * Sends {@code delta} to this device's row, creating the row if there is none.
     * If the session was gone and can be recovered, the push is tried once more.
     *
     * @return whether the row reflects these deltas — true means the caller may
     *         consume them.
     */
    static boolean push(Map<String, Object> delta) {
        if (delta == null) {
            delta = new LinkedHashMap<>();
        }
        // With nothing to send and no user, there is no row to update, so the empty delta counts
        // as pushed.
        if (delta.isEmpty() && ParseUser.getCurrentUser() == null) {
            return true;
        }
        // A one-slot array lets pushOnce hand back the session token it used, so recovery targets
        // that token.
        String[] usedToken = new String[1];
        int result = pushOnce(delta, usedToken);
        // 209 is passed only for SESSION_GONE; any other result passes 0.
        if (AnonIdentity.relogin(result == SESSION_GONE ? 209 : 0, false)
                && PulseIdentity.recoverSession(usedToken[0]) != null) {
            // The retry is made once; a second SESSION_GONE is returned as is.
            result = pushOnce(delta, usedToken);
        }
        lastFailureWaitsOut = (result == WAIT_OUT);
        return result == PUSHED;
    }

    private static int pushOnce(Map<String, Object> delta, String[] usedToken) {
        ParseUser user = PulseIdentity.ensureOwner();
        if (user == null) {
            return FAILED;
        }
        usedToken[0] = user.getSessionToken();
        rememberLanguage(user);
        ParseObject existing = null;
        try {
            existing = find(user, true);
            boolean isCreate = (existing == null);
            if (isCreate) {
                existing = new ParseObject(CLASS);
                existing.put("user", user);
                // Only the owner can read or write the row.
                ParseACL acl = new ParseACL(user);
                acl.setPublicReadAccess(false);
                acl.setPublicWriteAccess(false);
                existing.setACL(acl);
            }

            // On an update the count maps are not read back; they are carried by
            // nested increments instead.
            Set<String> mapsSet = new HashSet<>(Arrays.asList(PulseMerge.COUNT_MAPS));
            String[] mergedFields = MERGED_FIELDS;
            Map<String, Object> server = new LinkedHashMap<>();
            for (String f : mergedFields) {
                // On an update the count maps were not fetched, so they are left out here and the
                // merge never sees them.
                if (!isCreate && mapsSet.contains(f)) {
                    continue;
                }
                Object v = existing.get(f);
                if (v != null) {
                    server.put(f, plain(v));
                }
            }
            Map<String, Object> merged = PulseMerge.merge(server, delta);

            // Counters are written as increments of the delta, count maps (on an
            // update) as nested increments, everything else as the merged value.
            Set<String> countsSet = new HashSet<>(Arrays.asList(PulseMerge.COUNTERS));
            if (!isCreate) {
                for (Map.Entry<String, Integer> e : PulseMerge.nestedIncrements(delta).entrySet()) {
                    // Nested increments add on the server, so concurrent pushes from other devices
                    // to the same row are not overwritten.
                    existing.increment(e.getKey(), e.getValue());
                }
            }
            for (String f : mergedFields) {
                if (!isCreate && mapsSet.contains(f)) {
                    continue;
                }
                // Counters are sent as the delta's increment, never as the merged total, so a
                // stale read cannot undo other writers' counts.
                if (countsSet.contains(f)) {
                    int d = PulseUsage.num(delta.get(f));
                    if (d != 0) {
                        existing.increment(f, d);
                    }
                } else if (merged.containsKey(f)) {
                    // Other fields, lists and favorites included, are written whole from the
                    // merge; a concurrent write to them between read and save is replaced.
                    existing.put(f, merged.get(f));
                }
            }
            stamp(existing, user);

            existing.save();
            Log.d(TAG, (isCreate ? "created" : "updated") + " " + CLASS + " " + existing.getObjectId());
            if (!PulseIdentity.isSignedIn(user)) {
                // Only anonymous owners record that their row was written.
                PulseIdentity.rowWritten();
            }
            return PUSHED;
        } catch (Exception e) {
            Log.d(TAG, "push failed: " + e.getMessage());
            // Drop the unsaved changes so a failed save's increments don't ride
            // along with a later save of the same object.
            if (existing != null) {
                try {
                    // Without the revert, pending increments would be applied again when the same
                    // object is saved later.
                    existing.revert();
                } catch (Exception ignored) {
                }
            }
            if (PulseIdentity.sessionGone(e)) {
                return SESSION_GONE;
            }
            return PulseRetry.isNetwork(e) ? WAIT_OUT : FAILED;
        }
    }

    /**
     * Sets {@code communityOptOut} on this device's row if it isn't set already.
     *
     * @return true when nothing is left to do, false when it should be retried.
     */
    static boolean stampOptOut() {
        try {
            ParseUser cur = ParseUser.getCurrentUser();
            if (cur == null) {
                String path = MusicService.localDataBase == null ? null
                        : MusicService.localDataBase.getString("pulse_anon_id");
                // No anonymous identity or no row: nothing to opt out.
                if (!AnonIdentity.valid(path) || !PulseIdentity.hasRow()) {
                    return true;
                }
                cur = PulseIdentity.ensureOwner();
                if (cur == null) {
                    return false;
                }
            }
            // Kept so that a session failure after this point recovers the token that was actually
            // used.
            stampingToken = cur.getSessionToken();
            ParseObject obj = find(cur, false);
            if (obj == null) {
                return true; // nothing on the server to opt out
            }
            // Only TRUE counts as set; a missing or false value is written.
            if (Boolean.TRUE.equals(obj.get("communityOptOut"))) {
                return true; // already set
            }
            obj.put("communityOptOut", true);
            obj.put("lastPulseSync", new Date());
            obj.save();
            Log.d(TAG, "opt-out stamped on " + obj.getObjectId());
            return true;
        } catch (Exception e) {
            Log.d(TAG, "opt-out stamp failed: " + e.getMessage());
            if (PulseIdentity.sessionGone(e)) {
                PulseIdentity.recoverSession(stampingToken);
            }
            return false;
        }
    }

    private static volatile String stampingToken;

    /** The oldest row carrying this install's deviceKey, or null if there is none. */
    private static ParseObject find(ParseUser user, boolean forMerge) throws ParseException {
        String deviceKey = PulseIdentity.deviceKey();
        if (deviceKey == null) {
            return null;
        }
        ParseQuery<ParseObject> query = ParseQuery.getQuery(CLASS);
        query.whereEqualTo("deviceKeys", deviceKey);
        // Only the fields the merge needs (count maps excluded), plus the ones
        // read on every path.
        List<String> keys = new ArrayList<>();
        // Without forMerge only the three keys below are fetched, which is enough for the opt-out
        // check.
        if (forMerge) {
            Set<String> mapsSet = new HashSet<>(Arrays.asList(PulseMerge.COUNT_MAPS));
            for (String f : MERGED_FIELDS) {
                if (!mapsSet.contains(f)) {
                    keys.add(f);
                }
            }
        }
        keys.add("linkedAt");
        keys.add("communityOptOut");
        keys.add("deviceKeys");
        query.selectKeys(keys);
        // Several rows may share a deviceKey; the oldest one is always chosen, so every push hits
        // the same row.
        query.orderByAscending("createdAt");
        List<ParseObject> results = query.find();
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Stamps the install and identity fields, the device info and a sync marker.
     */
    private static void stamp(ParseObject obj, ParseUser user) {
        String deviceKey = PulseIdentity.deviceKey();
        if (deviceKey != null) {
            obj.put("deviceKey", deviceKey);
            // addUnique keeps deviceKeys free of duplicates while the row gains this install's
            // key.
            obj.addUnique("deviceKeys", deviceKey);
        }
        obj.put("platform", PulseIdentity.platform());
        // Only set while the row has not been linked.
        if (!obj.has("linkedAt")) {
            obj.put("anonymous", !PulseIdentity.isSignedIn(user));
        }
        // Each push rewrites the opt-out from the current setting, so it can also clear a value
        // stampOptOut set.
        obj.put("communityOptOut", PulseTracker.communityOptOut());
        String mail = PulseIdentity.linkedEmail();
        if (mail != null && !mail.isEmpty()) {
            obj.put("linkedEmail", mail);
        }
        Map<String, Object> deviceInfo = new LinkedHashMap<>();
        deviceInfo.put("platform", PulseIdentity.platform());
        deviceInfo.put("appVersion", "42.20");
        deviceInfo.put("versionCode", 4220);
        deviceInfo.put("android", Build.VERSION.RELEASE);
        deviceInfo.put("model", Build.MODEL);
        deviceInfo.put("timezone", TimeZone.getDefault().getID());
        Long firstInstallTime = PulseIdentity.firstInstallTime();
        if (firstInstallTime != null) {
            deviceInfo.put("firstInstallTime", firstInstallTime);
        }
        deviceInfo.put("timestamp", new Date());
        obj.put("deviceInfo", deviceInfo);
        obj.put("lastPulseSync", new Date());
    }

    /** Deep-copies Parse-stored values into plain, mutable Maps/Lists; other values pass through. */
    @SuppressWarnings("unchecked")
    static Object plain(Object v) {
        if (v instanceof JSONObject) {
            // JSON values from Parse are turned into Maps and Lists so the merge can cast and
            // change them.
            return PulseStore.toMap((JSONObject) v);
        }
        if (v instanceof JSONArray) {
            JSONArray arr = (JSONArray) v;
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                out.add(plain(arr.opt(i)));
            }
            return out;
        }
        if (v instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                out.put(e.getKey(), plain(e.getValue()));
            }
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) v) {
                out.add(plain(o));
            }
            return out;
        }
        return v;
    }
}
