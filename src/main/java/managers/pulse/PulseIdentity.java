package managers.pulse;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import bolts.Task;

import com.pelvinix.music_pitcher.MusicService;
import com.parse.AnonymousIdReader;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import objects.AnonIdentity;

/**
 * Who the Pulse is listening for on this device: a real account when there
 * is one, an anonymous pulse identity when there is not.
 *
 * The anonymous id is created once, kept in local storage, and used as the
 * auth data of an anonymous Parse login. When that login fails the caller
 * gets null and it is tried again later.
 */
public final class PulseIdentity {
    private static final String TAG = "PulseIdentity";

    /** Stable per-install key. */
    static final String KEY_DEVICE = "pulse_device_key";
    /** Install time (ms epoch), stored only when it looks trustworthy. */
    static final String KEY_INSTALL = "pulse_first_install";
    /** True once this install is known to own a Pulse row. */
    static final String KEY_HAS_ROW = "pulse_has_row";
    /** Email the current Pulse identity was linked with. */
    static final String KEY_EMAIL = "pulse_linked_email";

    /** Install times before this are treated as unknown. */
    static final long MIN_INSTALL_MS = 1230768000000L; // 2009-01-01T00:00:00Z

    private PulseIdentity() {
    }

    /** True when the real (non-anonymous) listener is logged in. */
    public static boolean isSignedIn(ParseUser user) {
        if (user == null) {
            return false;
        }
        try {
            // An anonymous user is never an account.
            return !ParseAnonymousUtils.isLinked(user);
        } catch (Exception e) {
            // Reached only when the anonymous-link check throws; user is non-null here, so this
            // branch always answers true.
            return user != null; // signed in means logged in, for a local check
        }
    }

    public static boolean isSignedIn() {
        try {
            // Any failure reading the current user counts as signed out.
            return isSignedIn(ParseUser.getCurrentUser());
        } catch (Exception e) {
            return false;
        }
    }

    public static String platform() {
        return "android";
    }

    /** The install key, created on first ask and never changed after. */
    public static synchronized String deviceKey() {
        try {
            // Without local storage no key can be kept, so null is returned rather than a key that
            // would change on the next call.
            if (MusicService.localDataBase == null) {
                return null;
            }
            String key = MusicService.localDataBase.getString(KEY_DEVICE);
            // An empty stored key counts as missing; startOverAfterAccount blanks it to "", so the
            // next call makes a fresh key.
            if (key == null || key.isEmpty()) {
                key = UUID.randomUUID().toString();
                MusicService.localDataBase.putString(KEY_DEVICE, key);
            }
            return key;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the package's first install time once and keeps it when it is not
     * earlier than {@link #MIN_INSTALL_MS}.
     */
    public static void rememberInstallTime(Context context) {
        try {
            if (context == null || MusicService.localDataBase == null) {
                return;
            }
            // Once a trustworthy time is stored it is never overwritten, so the first good read
            // wins.
            if (parseInstallTime(MusicService.localDataBase.getString(KEY_INSTALL)) != null) {
                return;
            }
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Times before the floor are dropped, so a later call can read the package again and
            // store a sane value.
            if (info.firstInstallTime >= MIN_INSTALL_MS) {
                MusicService.localDataBase.putString(KEY_INSTALL,
                        String.valueOf(info.firstInstallTime));
            }
        } catch (Exception e) {
            Log.d(TAG, "install time not read: " + e);
        }
    }

    /** The remembered install time, or null when none is trustworthy. */
    public static Long firstInstallTime() {
        try {
            return MusicService.localDataBase == null ? null
                    : parseInstallTime(MusicService.localDataBase.getString(KEY_INSTALL));
        } catch (Exception e) {
            return null;
        }
    }

    static Long parseInstallTime(String stored) {
        if (stored == null || stored.isEmpty()) {
            return null;
        }
        try {
            long millis = Long.parseLong(stored.trim());
            // The same floor applies when reading, so a stored value below it still counts as
            // unknown.
            return millis >= MIN_INSTALL_MS ? Long.valueOf(millis) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The email the current Pulse identity was linked with on this device,
     *  or null. Cleared again when the account leaves. */
    public static String linkedEmail() {
        try {
            return MusicService.localDataBase == null ? null
                    : MusicService.localDataBase.getString(KEY_EMAIL);
        } catch (Exception e) {
            return null;
        }
    }

    /** The linked email, or else the newsletter email, trimmed and lower-cased;
     *  null when neither is known. */
    public static String knownEmail() {
        String linked = linkedEmail();
        // A blank linked email, as left by startOverAfterAccount, falls through to the newsletter
        // email.
        if (linked != null && !linked.trim().isEmpty()) {
            return linked.trim().toLowerCase();
        }
        try {
            if (MusicService.localDataBase == null) {
                return null;
            }
            String newsletter = MusicService.localDataBase.getString("newsletter_email");
            if (newsletter != null && !newsletter.trim().isEmpty()) {
                return newsletter.trim().toLowerCase();
            }
        } catch (Exception e) {
            // fall through
        }
        return null;
    }

    /** Remember the email this identity was linked with. */
    public static void rememberEmail(String email) {
        try {
            // A null email leaves the stored one alone; an empty one is stored as "", which
            // linkedEmail returns as is.
            if (email == null || MusicService.localDataBase == null) {
                return;
            }
            MusicService.localDataBase.putString(KEY_EMAIL,
                    email.trim().toLowerCase());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ensure the user whose id will own the rows: the logged-in user, or
     * the anonymous one (logging in the first time). Null when there
     * is no session to work with.
     */
    static ParseUser ensureOwner() {
        try {
            ParseUser current = ParseUser.getCurrentUser();
            if (current != null) {
                // A current anonymous session has its id kept, so a later anonymous login can
                // reuse the same identity.
                rememberAnonId(current);
                return current;
            }
            return logInAnonymous();
        } catch (Exception e) {
            Log.d(TAG, "no identity: " + e.getMessage());
            return null;
        }
    }

    /**
     * Keep the anonymous id of a live anonymous session, so a later login can
     * reuse it. Does nothing when a valid id is already stored.
     */
    static void rememberAnonId(ParseUser user) {
        try {
            // A signed-in account has no anonymous id to keep.
            if (MusicService.localDataBase == null || user == null || isSignedIn(user)) {
                return;
            }
            String existing = MusicService.localDataBase.getString(KEY_ANON_ID);
            // An id already stored wins over the session's, so the first kept id stays put.
            if (AnonIdentity.valid(existing)) {
                return;
            }
            String id = AnonymousIdReader.idOf(user);
            if (AnonIdentity.valid(id)) {
                MusicService.localDataBase.putString(KEY_ANON_ID, id);
                // A live anonymous session with a valid id marks this install as owning a row.
                MusicService.localDataBase.putBoolean(KEY_HAS_ROW, true);
            }
        } catch (Exception e) {
            Log.d(TAG, "anonymous id not kept: " + e);
        }
    }

    /**
     * The anonymous pulse identity: the current user when a session exists,
     * otherwise logged in here with the stored (or a new) anonymous id.
     * Null means the login failed or is backing off.
     */
    private static synchronized ParseUser logInAnonymous() {
        // Checked again under the lock, because another thread may have logged in meanwhile.
        ParseUser existing = ParseUser.getCurrentUser();
        if (existing != null) {
            return existing;
        }
        // While the login back-off is waiting, no attempt is made and the caller gets null.
        if (MusicService.localDataBase == null || PulseRetry.LOGIN.waiting()) {
            return null;
        }

        String kept = MusicService.localDataBase.getString(KEY_ANON_ID);
        // The id is stored before the login is attempted, so a retry reuses it.
        String id = AnonIdentity.choose(kept, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            MusicService.localDataBase.putString(KEY_ANON_ID, id);
        }

        Map<String, String> authData = new HashMap<>();
        authData.put("id", id);
        try {
            // Wait a bounded time for the background login instead of blocking indefinitely.
            Task<ParseUser> task = ParseUser.logInWithInBackground("anonymous", authData);
            // A wait that runs out is counted as a failure; the background task itself is not
            // cancelled.
            boolean finished = task.waitForCompletion(AUTH_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            ParseUser user = finished && !task.isFaulted() ? task.getResult() : null;
            if (user == null) {
                Log.d(TAG, "anonymous login failed: " + (finished ? task.getError() : "timeout"));
                // Each failure and success feeds the shared login back-off.
                PulseRetry.LOGIN.failed();
                return null;
            }
            PulseRetry.LOGIN.succeeded();
            Log.d(TAG, "anonymous pulse identity " + user.getObjectId());
            return user;
        } catch (Exception e) {
            Log.d(TAG, "anonymous login failed: " + e);
            PulseRetry.LOGIN.failed();
            return null;
        }
    }

    /**
     * Re-establish an owner after the server has rejected the session we held.
     * Returns the owner to retry with, or null when none could be had.
     */
    static synchronized ParseUser recoverSession(String rejectedToken) {
        try {
            ParseUser current = ParseUser.getCurrentUser();
            // A null rejected token, or one that differs from the current session's, means the
            // session was already replaced, so the current user is returned without logging out.
            if (current != null
                    && (rejectedToken == null
                            || !rejectedToken.equals(current.getSessionToken()))) {
                // The session this failure was about has already been
                // replaced. Use the current one.
                return current;
            }
            // Keep the old anonymous id before the session is given up.
            rememberAnonId(current);
            // An account (non-anonymous) session lost to the server clears all local identity so a
            // new anonymous listener begins.
            boolean lostAccount = isSignedIn(current);
            if (lostAccount) {
                startOverAfterAccount();
            }
            if (current != null) {
                Log.d(TAG, "session gone (" + (lostAccount ? "account" : "anonymous")
                        + "): logging in again");
                try {
                    ParseUser.logOut();
                } catch (Exception e) {
                    Log.d(TAG, "logOut: " + e.getMessage());
                }
                // If logOut did not clear the current user, a login now would race it, so null is
                // returned.
                if (ParseUser.getCurrentUser() != null) {
                    // The old user is still current; do not log in over it.
                    return null;
                }
            }
            // With no current user, a fresh anonymous login using the kept id, or a new one, is
            // attempted.
            ParseUser fresh = logInAnonymous();
            if (fresh != null) {
                return fresh;
            }
        } catch (Exception e) {
            Log.d(TAG, "session not recovered: " + e);
        }
        return null;
    }

    /** True once this install is known to own a Pulse row. */
    static boolean hasRow() {
        try {
            return MusicService.localDataBase != null
                    && MusicService.localDataBase.getBoolean(KEY_HAS_ROW);
        } catch (Exception e) {
            return false;
        }
    }

    /** Remember that this install now owns a Pulse row. */
    static void rowWritten() {
        try {
            // The flag is written only when not already set, avoiding a redundant write.
            if (MusicService.localDataBase != null && !hasRow()) {
                MusicService.localDataBase.putBoolean(KEY_HAS_ROW, true);
            }
        } catch (Exception e) {
            // best effort
        }
    }

    /**
     * The account is gone: forget the anonymous id, device key, linked email
     * and row flag, so a fresh anonymous identity starts from here.
     */
    static synchronized void startOverAfterAccount() {
        try {
            if (MusicService.localDataBase == null) {
                return;
            }
            // Blank strings stand for "unset": deviceKey and logInAnonymous both treat them as
            // missing and create new values.
            MusicService.localDataBase.putString(KEY_ANON_ID, "");
            MusicService.localDataBase.putString(KEY_DEVICE, "");
            MusicService.localDataBase.putString(KEY_EMAIL, "");
            MusicService.localDataBase.putBoolean(KEY_HAS_ROW, false);
            Log.d(TAG, "account left: a new anonymous listener from here");
        } catch (Exception e) {
            Log.d(TAG, "start over: " + e);
        }
    }

    /** Code 209: the server no longer has that session. */
    static boolean sessionGone(Throwable error) {
        // Only a ParseException carrying the invalid-session code counts; network and other errors
        // never trigger session recovery.
        return error instanceof ParseException
                && ((ParseException) error).getCode() == ParseException.INVALID_SESSION_TOKEN;
    }

    private static final String KEY_ANON_ID = "pulse_anon_id";

    /** Seconds allowed for the anonymous login before giving up. */
    private static final int AUTH_TIMEOUT_SECONDS = 20;
}
