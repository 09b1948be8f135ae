package managers.pulse;

import android.app.Activity;
import android.content.Context;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import managers.background.AnalyticsHelper;
import managers.background.ThreadPoolManager;

import objects.GoogleEmailCheck;
import objects.GoogleIdToken;
import objects.SignInStep;

import org.json.JSONObject;

/**
 * Signs a listener into their account from the app.
 *
 * A listener is anonymous by default. Signing in here only changes WHICH
 * account is theirs. The pure decisions (which usernames to try, when to
 * give up on a pending link) live in {@link SignInStep}.
 *
 * Two ways in:
 *  - email + password;
 *  - Continue with Google.
 *
 * After signing in we reconnect this device's earlier anonymous install to
 * the account.
 */
public final class AccountSignIn {

    private static final String TAG = AccountSignIn.class.getSimpleName();

    /** When we last asked for a password reset. */
    static final String KEY_RESET_AT = "account_reset_sent_at";

    /**
     * Session tokens of anonymous installs that still have to be linked to
     * an account, separated by spaces.
     */
    static final String KEY_LINK_TOKEN = "account_link_install_token";

    /**
     * When the first of the tokens in {@link #KEY_LINK_TOKEN} was kept.
     * See {@link SignInStep#keepPendingLink}.
     */
    static final String KEY_LINK_SINCE = "account_link_install_since";

    private AccountSignIn() {
    }

    /**
     * The email this listener signed in with, or null. Trimmed and lower
     * cased.
     */
    public static String signedInEmail() {
        // Any failure while reading the current user, its email or its username counts as not
        // signed in and gives null.
        try {
            ParseUser user = ParseUser.getCurrentUser();
            if (!PulseIdentity.isSignedIn(user)) return null;

            String email = user.getEmail();
            // An account made with an email as its username may have no email field set, so the
            // username is tried next. Whatever is left must still contain '@' to count.
            if (email == null || email.isEmpty()) email = user.getUsername();
            if (email == null || !email.contains("@")) return null;
            return email.trim().toLowerCase();
        } catch (Exception e) {
            return null;
        }
    }

    /** True when Google sign-in can run on this build. */
    public static boolean googleAvailable() {
        // The second argument is passed as false here, and nothing in this class changes it at run
        // time.
        return SignInStep.googleAvailable("com.pelvinix.music_pitcher", false);
    }

    // -----------------------------------------------------------------------
    // Email + password
    // -----------------------------------------------------------------------

    /**
     * Sign in with email and password.
     *
     * Keeps this installation's token first, so it can be carried over to
     * the account.
     */
    public static void signInWithPassword(final Activity activity, String email, final String password, final Result result) {
        // A null email is treated the same as an empty one and fails at once with WRONG_PASSWORD,
        // so the UI gets one answer for an unusable field.
        final String name = email == null ? "" : email.trim();
        if (name.isEmpty() || !SignInStep.passwordWorthTrying(password)) {
            result.done(false, null, SignInStep.Failure.WRONG_PASSWORD);
            return;
        }

        // Keep the device BEFORE we leave it. After logInInBackground the
        // current user becomes the account's own, and there is no way back.
        keepInstallToken();

        List<String> names = SignInStep.usernamesToTry(name);
        // Starts at index 0 of the candidate list. The list is assumed non-empty here, because
        // get(0) would throw, and the outer catch would report GENERIC.
        logIn(activity, names, 0, password, result);
    }

    /**
     * Tries the candidate usernames one at a time, each from the previous one's callback, so only
     * one login request is ever in flight. Result is called exactly once, either on the first
     * success or on the last failure.
     */
    private static void logIn(final Activity activity, final List<String> names, final int index, final String password, final Result result) {
        try {
            ParseUser.logInInBackground(names.get(index), password, new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    if (e == null && user != null) {
                        afterSignIn(activity, user, "password", result);
                        return;
                    }

                    // A callback with no exception but no user is still a failure. It is reported
                    // as GENERIC because there is no Parse code to map.
                    SignInStep.Failure failure = e == null
                            ? SignInStep.Failure.GENERIC
                            : SignInStep.fromParseCode(e.getCode(), false);

                    // A wrong password may just mean we tried the wrong
                    // username, so try the next one first.
                    if (failure == SignInStep.Failure.WRONG_PASSWORD && index + 1 < names.size()) {
                        // Only WRONG_PASSWORD moves on to the next name. Any other failure, such
                        // as a connection error, stops the attempt at once.
                        logIn(activity, names, index + 1, password, result);
                        return;
                    }

                    // Analytics records only the final failure, not each username that was tried
                    // along the way.
                    AnalyticsHelper.logAccountSignIn(activity, "password", failure.name().toLowerCase());
                    result.done(false, null, failure);
                }
            });
        } catch (Exception e) {
            // This catches a synchronous throw, including an empty names list. In that case no
            // callback will follow.
            result.done(false, null, SignInStep.Failure.GENERIC);
        }
    }

    // -----------------------------------------------------------------------
    // Google
    // -----------------------------------------------------------------------

    /**
     * Confirm before signing a listener into an account with a DIFFERENT
     * email than the one on this device (see {@link GoogleEmailCheck}).
     *
     * Three answers, and they are not the same 'no':
     * - continue      they said yes, carry on with the Google account
     * - use earlier   back to the email address
     * - back          they closed it, or tapped outside
     */
    public interface OtherEmailConfirm {
        void ask(String knownEmail, String googleEmail, Runnable onContinue, Runnable onUseEarlier, Runnable onBack);
    }

    /** Continue with the Google account on this device. */
    public static void signInWithGoogle(final Activity activity, final Result result) {
        // With no confirm, the different-email check is skipped and sign-in goes straight on.
        signInWithGoogle(activity, null, result);
    }

    /** Continue with Google. */
    public static void signInWithGoogle(final Activity activity, final OtherEmailConfirm confirm, final Result result) {
        if (!googleAvailable()) {
            result.done(false, null, SignInStep.Failure.NO_GOOGLE);
            return;
        }

        try {
            GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(
                    activity.getString(R.string.google_web_client_id))
                    .build();
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(option)
                    .build();

            // The callbacks run on the main-thread executor, so onGoogleCredential and the confirm
            // dialog run on the UI thread.
            CredentialManager.create(activity).getCredentialAsync(activity, request, new CancellationSignal(),
                    ThreadPoolManager.getThreadPoolManager().getMainThreadExecutor(),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse response) {
                            onGoogleCredential(activity, response.getCredential(), confirm, result);
                        }

                        @Override
                        public void onError(GetCredentialException e) {
                            SignInStep.Failure failure;
                            // Cancellation and having no Google account are kept apart from
                            // GENERIC, so the caller can tell "closed the sheet" from "nothing to
                            // pick" and from a real error.
                            if (e instanceof GetCredentialCancellationException) {
                                failure = SignInStep.Failure.CANCELLED;
                            } else if (e instanceof NoCredentialException) {
                                failure = SignInStep.Failure.NO_GOOGLE;
                            } else {
                                failure = SignInStep.Failure.GENERIC;
                            }
                            Log.d(TAG, "google: " + e.getClass().getSimpleName() + " " + e.getMessage());
                            AnalyticsHelper.logAccountSignIn(activity, "google", failure.name().toLowerCase());
                            result.done(false, null, failure);
                        }
                    });
        } catch (Exception e) {
            Log.d(TAG, "google not started: " + e);
            // A setup failure, such as a missing client id resource, is reported as NO_GOOGLE
            // instead of GENERIC.
            result.done(false, null, SignInStep.Failure.NO_GOOGLE);
        }
    }

    private static void onGoogleCredential(final Activity activity, Credential credential, final OtherEmailConfirm confirm, final Result result) {
        String idToken = null;
        String name = null;
        try {
            // Only a Google ID-token credential is accepted. Any other credential type leaves
            // idToken null and falls through to the GENERIC failure below.
            if (credential instanceof CustomCredential
                    && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                GoogleIdTokenCredential google = GoogleIdTokenCredential.createFrom(credential.getData());
                idToken = google.getIdToken();
                name = google.getDisplayName();
            }
        } catch (Exception e) {
            Log.d(TAG, "google credential unreadable: " + e);
        }

        // GoogleIdToken.parse is handed a possibly null token. A null result covers both an
        // unreadable credential and a token that cannot be parsed.
        final GoogleIdToken claims = GoogleIdToken.parse(idToken);
        if (claims == null) {
            result.done(false, null, SignInStep.Failure.GENERIC);
            return;
        }

        // The credential's display name wins, and the token's name claim is only a fallback.
        if (name == null) name = claims.name;
        final String displayName = name;
        final String token = idToken;

        // Signing in with a DIFFERENT email than the listener has used here
        // is not always what they meant -- see GoogleEmailCheck.
        String currentEmail = PulseIdentity.knownEmail();
        // Both "use earlier" and "back" end as CANCELLED. They differ only in the analytics event.
        if (confirm != null && GoogleEmailCheck.needsConfirm(currentEmail, claims.email)) {
            AnalyticsHelper.logAccountSignIn(activity, "google", "other_email_asked");
            confirm.ask(currentEmail, claims.email,
                    () -> {
                        AnalyticsHelper.logAccountSignIn(activity, "google", "other_email_continue");
                        // Each runnable calls result.done once, so the confirm implementation must
                        // run at most one of the three.
                        postGoogle(activity, claims, token, displayName, result);
                    },
                    () -> {
                        AnalyticsHelper.logAccountSignIn(activity, "google", "other_email_use_earlier");
                        result.done(false, null, SignInStep.Failure.CANCELLED);
                    },
                    () -> {
                        AnalyticsHelper.logAccountSignIn(activity, "google", "other_email_closed");
                        result.done(false, null, SignInStep.Failure.CANCELLED);
                    });
            return;
        }

        postGoogle(activity, claims, token, displayName, result);
    }

    private static void postGoogle(final Activity activity, final GoogleIdToken claims, final String idToken,
                                   final String displayName, final Result result) {
        // This runs before the network call, because becomeInBackground below replaces the
        // anonymous current user, and its token is lost once that happens.
        keepInstallToken();

        ThreadPoolManager.getThreadPool().execute(() -> {
            String sessionToken = null;
            // This starts as OTHER_CAUSE, so an unexpected throw without a Parse code still maps
            // through fromParseCode.
            int parseCode = ParseException.OTHER_CAUSE;

            try {
                // This is a blocking HTTP call, so it runs on the pool and never on the UI thread.
                sessionToken = postGoogleLogin(activity, claims, idToken, displayName);
            } catch (ParseException e) {
                // An IOException, such as a timeout or no network, becomes CONNECTION_FAILED, so
                // it maps the same way as the SDK's own network errors.
                parseCode = e.getCode();
            } catch (IOException e) {
                parseCode = ParseException.CONNECTION_FAILED;
            } catch (Exception e) {
                parseCode = ParseException.OTHER_CAUSE;
            }

            final String token = sessionToken;
            final int code = parseCode;

            // The result and the Parse session change go back to the UI thread, matching where the
            // password path delivers its result.
            activity.runOnUiThread(() -> {
                if (token == null) {
                    SignInStep.Failure failure = SignInStep.fromParseCode(code, true);
                    AnalyticsHelper.logAccountSignIn(activity, "google", failure.name().toLowerCase());
                    // The Google email is passed back even on failure, so the caller can offer it,
                    // for example for the email path.
                    result.done(false, claims.email, failure);
                    return;
                }

                // becomeInBackground turns the REST session token into the SDK's current user. The
                // REST call alone does not sign the SDK in.
                ParseUser.becomeInBackground(token, new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        if (e != null || user == null) {
                            SignInStep.Failure failure = e == null
                                    ? SignInStep.Failure.GENERIC
                                    : SignInStep.fromParseCode(e.getCode(), true);
                            AnalyticsHelper.logAccountSignIn(activity, "google", failure.name().toLowerCase());
                            result.done(false, null, failure);
                            return;
                        }
                        afterSignIn(activity, user, "google", result);
                    }
                });
            });
        });
    }

    /**
     * Trade the Google token for a Parse session, as a plain REST call.
     *
     * The installation header ties the new session to this device.
     */
    private static String postGoogleLogin(Context context, GoogleIdToken claims, String idToken, String name) throws Exception {
        String endpoint = context.getString(R.string.parse_endpoint);
        String applicationId = context.getString(R.string.parse_app_id);

        JSONObject google = new JSONObject();
        google.put("id", claims.sub);
        google.put("id_token", idToken);
        if (claims.email != null) google.put("email", claims.email);
        if (name != null) google.put("name", name);

        JSONObject body = new JSONObject();
        body.put("authData", new JSONObject().put("google", google));
        body.put("signup_source", "android_sign_in");

        // Adds exactly one slash, so an endpoint given with or without a trailing '/' both end in
        // ".../users".
        URL url = new URL(endpoint + (endpoint.endsWith("/") ? "" : "/") + "users");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("X-Parse-Application-Id", applicationId);
            // This asks for a revocable session token, the kind the SDK expects when it calls
            // become().
            connection.setRequestProperty("X-Parse-Revocable-Session", "1");

            // Same installation the SDK already uses.
            try {
                String installId = ParseInstallation.getCurrentInstallation().getInstallationId();
                if (installId != null && !installId.isEmpty()) {
                    // Without this header the server has no installation to tie the session to.
                    // The request is still sent.
                    connection.setRequestProperty("X-Parse-Installation-Id", installId);
                }
            } catch (Exception e) {
                Log.d(TAG, "no installation id: " + e);
            }
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            int status = connection.getResponseCode();
            // For statuses of 400 and up the body is read from the error stream. getErrorStream
            // can return null, which leaves the text empty.
            InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = "";
            if (stream != null) {
                // The "\A" delimiter makes next() return the whole stream as one string.
                Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
                if (scanner.hasNext()) text = scanner.next();
            }

            JSONObject reply = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (status >= 400) {
                // The server's Parse code and message are reused when present. For example, an
                // empty 503 body gives code OTHER_CAUSE and the message "HTTP 503".
                throw new ParseException(reply.optInt("code", ParseException.OTHER_CAUSE),
                        reply.optString("error", "HTTP " + status));
            }

            String sessionToken = reply.optString("sessionToken", "");
            if (sessionToken.isEmpty()) {
                // A 2xx reply without a sessionToken still counts as failure, because
                // becomeInBackground needs one.
                throw new ParseException(ParseException.OTHER_CAUSE, "no session");
            }
            return sessionToken;
        } finally {
            connection.disconnect();
        }
    }

    // -----------------------------------------------------------------------
    // After sign-in
    // -----------------------------------------------------------------------

    private static void afterSignIn(Activity activity, ParseUser user, String method, Result result) {
        // The account may have its own email on it -- Google sign-in does not
        // go through the field. Remember whatever it is.
        String email = signedInEmail();
        if (email != null) {
            try {
                // The email is only stored when the local database is up. Sign-in still succeeds
                // without it.
                if (MusicService.localDataBase != null) {
                    PulseIdentity.rememberEmail(email);
                    MusicService.localDataBase.putString("newsletter_email", email);
                    // Signing in is not how a NEW account is opened.
                    MusicService.localDataBase.putBoolean("account_created_by_app", false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This is logged before the link and the sync, which both run on their own threads and may
        // finish later.
        AnalyticsHelper.logAccountSignIn(activity, method, "ok");

        // Move the device it was using onto the account.
        linkPendingInstall();

        // The user's email is known right now, so settle the plan record
        // against it.
        try {
            // Force is set because the known email has just changed, so the gate's usual spacing
            // must not hold this back.
            MobilePlanSync.syncNow("sign_in");
        } catch (Exception e) {
            e.printStackTrace();
        }

        result.done(true, email, null);
    }

    /**
     * Move the data of every installation that hadn't signed in yet onto
     * the account that is signed in. Tokens still worth trying stay kept
     * for a later sign-in.
     */
    public static void linkPendingInstall() {
        try {
            ThreadPoolManager.getThreadPool().execute(() -> {
                try {
                    if (MusicService.localDataBase == null) return;
                    // Linking needs a signed-in account to receive the data. If there is none, the
                    // tokens stay stored for a later sign-in.
                    if (!PulseIdentity.isSignedIn()) return;

                    String stored = MusicService.localDataBase.getString(KEY_LINK_TOKEN);
                    java.util.List<String> tokens = SignInStep.pendingTokens(stored);
                    if (tokens.isEmpty()) return;

                    long since = MusicService.localDataBase.getLong(KEY_LINK_SINCE);

                    StringBuilder keep = new StringBuilder();
                    for (String token : tokens) {
                        // Here answered means the cloud function replied, and linked means its
                        // reply had ok set to true. An exception leaves both false, and
                        // keepPendingLink decides what to do.
                        boolean answered = false;
                        boolean linked = false;
                        try {
                            Map<String, Object> params = new HashMap<>();
                            params.put("installSessionToken", token);
                            Object reply = ParseCloud.callFunction("linkInstallToAccount", params);
                            answered = true;
                            linked = reply instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) reply).get("ok"));
                            Log.d(TAG, "linkInstallToAccount " + (linked ? "ok" : "nothing to move"));
                        } catch (Exception e) {
                            Log.d(TAG, "linkInstallToAccount not done: " + e.getMessage());
                        }

                        if (SignInStep.keepPendingLink(answered, linked, since, System.currentTimeMillis())) {
                            // Kept tokens are joined again with single spaces, the same format
                            // pendingTokens reads back.
                            keep.append(keep.length() == 0 ? "" : " ").append(token);
                        }
                    }

                    // Write the whole list back at once.
                    MusicService.localDataBase.putString(KEY_LINK_TOKEN, keep.toString());
                    // Once nothing is pending, the give-up clock is reset, so the next kept token
                    // starts a fresh window.
                    if (keep.length() == 0) MusicService.localDataBase.putLong(KEY_LINK_SINCE, 0L);
                } catch (Throwable e) {
                    Log.d(TAG, "link failed: " + e);
                }
            });
        } catch (Throwable e) {
            Log.d(TAG, "link not scheduled: " + e);
        }
    }

    /**
     * Keep this device's install token before signing in as a DIFFERENT
     * account -- once we do, there is no way back to it.
     */
    private static void keepInstallToken() {
        try {
            ParseUser current = ParseUser.getCurrentUser();
            // Only an anonymous user has an install worth carrying over. A real account that is
            // already signed in is left alone.
            if (current == null || !ParseAnonymousUtils.isLinked(current)) return;

            // The anonymous id is remembered before the token checks, so it is kept even when the
            // token is not usable.
            PulseIdentity.rememberAnonId(current);

            String sessionToken = current.getSessionToken();
            if (!SignInStep.isSessionToken(sessionToken)) return;
            if (MusicService.localDataBase == null) return;

            String stored = MusicService.localDataBase.getString(KEY_LINK_TOKEN);
            MusicService.localDataBase.putString(KEY_LINK_TOKEN, SignInStep.addPendingToken(stored, sessionToken));

            // Anchor the give-up clock to when the first pending token was
            // kept.
            if (SignInStep.pendingTokens(stored).isEmpty()) {
                MusicService.localDataBase.putLong(KEY_LINK_SINCE, System.currentTimeMillis());
            }
        } catch (Exception e) {
            Log.d(TAG, "install token not kept: " + e);
        }
    }

    // -----------------------------------------------------------------------
    // Password reset
    // -----------------------------------------------------------------------

    /**
     * Run a password-reset request.
     *
     * @return false when the request was not even sent, because one went
     *         out too recently.
     */
    public static boolean sendPasswordReset(final Activity activity, String email, final Result result) {
        long now = System.currentTimeMillis();
        // With no local database, the last reset time reads as 0, so mayResend is asked as if no
        // reset was ever sent.
        long last = MusicService.localDataBase == null ? 0 : MusicService.localDataBase.getLong(KEY_RESET_AT);
        if (!SignInStep.mayResend(last, now)) return false;

        // The time is stamped before sending, so a second tap while this request is in flight is
        // already throttled.
        if (MusicService.localDataBase != null) MusicService.localDataBase.putLong(KEY_RESET_AT, now);

        try {
            // The email is not checked for null, so a null throws here and is reported as GENERIC
            // through the catch. The method still returns true.
            ParseUser.requestPasswordResetInBackground(email.trim().toLowerCase(), new RequestPasswordResetCallback() {
                @Override
                public void done(ParseException error) {
                    AnalyticsHelper.logPasswordResetRequested(activity, error == null);
                    // Sent nothing, so do not make a listener wait it out.
                    if (error != null && MusicService.localDataBase != null) {
                        MusicService.localDataBase.putLong(KEY_RESET_AT, 0L);
                    }
                    result.done(error == null, email,
                            error == null ? null : SignInStep.fromParseCode(error.getCode(), false));
                }
            });
        } catch (Exception e) {
            result.done(false, email, SignInStep.Failure.GENERIC);
        }
        // This returns true whenever a request was attempted, even if it failed synchronously.
        return true;
    }

    // -----------------------------------------------------------------------
    // Signing out
    // -----------------------------------------------------------------------

    /** Sign the account OUT of this device. */
    public static void signOut(final Activity activity, final Runnable done) {
        try {
            // The local identity is reset before the server logout, so it happens even if the
            // logout callback never runs or fails.
            PulseIdentity.startOverAfterAccount();

            ParseUser.logOutInBackground(new LogOutCallback() {
                @Override
                public void done(ParseException e) {
                    AnalyticsHelper.logAccountSignIn(activity, "sign_out", e == null ? "ok" : "generic");
                    if (done != null) done.run();
                }
            });
        } catch (Exception e) {
            // The done callback still runs after a synchronous failure, so the caller is never
            // left waiting.
            if (done != null) done.run();
        }
    }

    /** Result callback. */
    public interface Result {
        /**
         * On success, failure is null. Email may be null on both success and failure.
         */
        void done(boolean ok, String email, SignInStep.Failure failure);
    }
}
