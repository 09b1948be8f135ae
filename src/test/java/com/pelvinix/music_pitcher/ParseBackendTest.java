/*
 * Runs the app against a local Parse server that must already be up. It covers email sign-up,
 * sign-out and sign-in from the side menu, listening usage pushed after fifteen minutes and shown
 * on the Pulse screen, and feedback stored as a BugReport row. Emails and descriptions include
 * System.nanoTime so that repeated runs against the same server never collide. waitFor polls with
 * Host.runAll and short sleeps, because the backend's replies arrive on other threads.
 */
package com.pelvinix.music_pitcher;

import static com.pelvinix.music_pitcher.AppDriver.clickable;
import static com.pelvinix.music_pitcher.LibraryUi.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.un4seen.bass.BASS;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import view.pulse.PulseActivity;

/**
 * The app's jobs on its Parse backend (stubs/parse-server, which must be running: `run.sh start`, as
 * .ci/run does): an email account made and signed into from the side menu, listening pushed as Pulse usage
 * and reported back on the Pulse screen, feedback stored as a BugReport.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class ParseBackendTest {

    /** Where the backend drops the mails it sends (stubs/parse-server/mail-drop.js). */
    private static final File MAIL = new File("stubs/parse-server/.run/mail");

    /** A fresh device: the settings of this test's app, and no Parse user left by an earlier test of the JVM. */
    @Before
    public void freshDevice() {
        // This static outlives a single test in the same JVM, so it is cleared before each one.
        MusicService.localDataBase = null;
        try {
            // logOut throws while Parse is still uninitialised, which happens before the first
            // Main of the JVM; that exception is swallowed.
            ParseUser.logOut();
        } catch (RuntimeException notYetInitialized) {
            // The first start of Main in this JVM initialises Parse.
        }
    }

    @Test
    public void emailSignUpAndSignInShowTheAccountInTheMenu() throws Exception {
        Host.putSong("morning_light.wav", "Morning Light", "Anna Vale", "Sunrise", 5);
        Main main = AppDriver.startMain();
        // A unique address means the backend has never seen the account, so the popup goes through
        // sign-up rather than sign-in.
        String email = "listener" + System.nanoTime() + "@example.test";
        TextView chip = main.menuView.findViewById(R.id.sign_in);
        assertEquals(main.getString(R.string.header_sign_in), chip.getText().toString());

        chip.performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        // No Google account on this device: the app says so.
        popup.findViewById(R.id.sign_in_google).performClick();
        TextView error = popup.findViewById(R.id.newsletter_error);
        // The credential error is delivered through an executor, so the error view appears later
        // and has to be polled for.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.sign_in_error_no_google), error.getText().toString());

        // Sign up: the account is made and its password mailed; the password step signs in.
        ((EditText) popup.findViewById(R.id.newsletter_email)).setText(email);
        // Sending the email makes the account. The wait that follows holds until the password step
        // shows.
        popup.findViewById(R.id.newsletter_cta).performClick();
        waitFor(() -> popup.findViewById(R.id.sign_in_step).getVisibility() == View.VISIBLE);
        // The password exists only in the mail the backend wrote to its drop folder.
        String password = passwordMailedTo(email);
        enterPassword(popup, password);
        assertSignedIn(main, email);

        // Sign out, then sign in to the account again.
        chip.performClick();
        Dialog signedIn = ShadowDialog.getLatestDialog();
        signedIn.findViewById(R.id.sign_in_sign_out).performClick();
        // Signing out closes the dialog.
        waitFor(() -> !signedIn.isShowing());
        assertEquals(main.getString(R.string.header_sign_in), chip.getText().toString());
        // Signed out, the menu shows no account either (the app still remembers the email for the popup).
        assertEquals(View.GONE, main.menuView.findViewById(R.id.menu_identity).getVisibility());

        chip.performClick();
        Dialog known = ShadowDialog.getLatestDialog();
        // The email is still remembered, so the popup opens straight on the password step.
        assertEquals(View.VISIBLE, known.findViewById(R.id.sign_in_step).getVisibility());
        enterPassword(known, "not the password");
        TextView stepError = known.findViewById(R.id.sign_in_step_error);
        // A wrong password fails on the server, and its error arrives asynchronously.
        waitFor(() -> stepError.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.sign_in_error_wrong_password), stepError.getText().toString());
        enterPassword(known, password);
        assertSignedIn(main, email);
    }

    // Only sets the password and taps; callers do the waiting.
    private static void enterPassword(Dialog popup, String password) {
        ((EditText) popup.findViewById(R.id.sign_in_password)).setText(password);
        popup.findViewById(R.id.sign_in_step_cta).performClick();
    }

    // Waits for the chip to read "signed in", then expects the email in both its tooltip and the
    // menu's identity line.
    private static void assertSignedIn(Main main, String email) throws Exception {
        TextView chip = main.menuView.findViewById(R.id.sign_in);
        waitFor(() -> main.getString(R.string.header_signed_in).contentEquals(chip.getText()));
        assertEquals(email, String.valueOf(chip.getTooltipText()));
        assertEquals(View.VISIBLE, main.menuView.findViewById(R.id.menu_identity).getVisibility());
        assertEquals(email, ((TextView) main.menuView.findViewById(R.id.menu_identity_text)).getText().toString());
    }

    @Test
    public void listeningIsPushedAndTheSummaryReportsIt() throws Exception {
        Host.putSong("long_song.wav", "Long Song", "Anna Vale", "Sunrise", 120);
        Main main = AppDriver.startMain();
        PlaybackTest.findRow(main.getWindow().getDecorView(), "Long Song").performClick();
        // The handle is checked for zero first, so BASS is never asked about a channel that does
        // not exist yet.
        waitFor(() -> AudioPlayer432.channel != 0
                && BASS.BASS_ChannelIsActive(AudioPlayer432.channel) == BASS.BASS_ACTIVE_PLAYING);

        // Sixteen minutes on the app's clock, the player ticking every second; the stand-in's song (on the
        // wall clock) is still playing. Fifteen listened minutes push the usage.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        // The 120 s song is still active after sixteen virtual minutes, because BASS plays on the
        // wall clock while idleFor only advances the looper.
        assertEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(AudioPlayer432.channel));
        // Waits for both a current Parse user and at least one Usage row that belongs to it.
        waitFor(() -> ParseUser.getCurrentUser() != null && !usageRows().isEmpty());

        main.menuView.findViewById(R.id.menu_pulse).performClick();
        // Tapping only records the intent, so the Pulse activity is built here from that same
        // intent.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PulseActivity.class.getName(), open.getComponent().getClassName());
        Activity pulse = Robolectric.buildActivity(PulseActivity.class, open).setup().get();
        // The quantity string for one song; the summary shows it once the data has loaded.
        String oneSong = pulse.getResources().getQuantityString(R.plurals.pv_songs, 1, 1);
        waitFor(() -> find(pulse.getWindow().getDecorView(), oneSong) != null);

        find(pulse.getWindow().getDecorView(), pulse.getString(R.string.pv_scope_all)).performClick();
        // Switching scope can start work, so that work is run before the label is read.
        Host.runAll();
        TextView label = find(pulse.getWindow().getDecorView(), pulse.getString(R.string.pv_listened));
        // Expects the headline to be the second child of the label's parent.
        TextView headline = (TextView) ((ViewGroup) label.getParent()).getChildAt(1);
        // Accepts 15 or 16 minutes, the range between the push point and the sixteen minutes
        // idled.
        assertTrue(headline.getText().toString(), headline.getText().toString().matches("1[56] min"));
    }

    private static List<ParseObject> usageRows() {
        try {
            // Any failure returns an empty list, so waitFor keeps polling instead of failing
            // straight away.
            return ParseQuery.getQuery("Usage").whereEqualTo("user", ParseUser.getCurrentUser()).find();
        } catch (Exception e) {
            return java.util.Collections.emptyList();
        }
    }

    @Test
    public void feedbackIsStoredAsABugReport() throws Exception {
        Host.putSong("morning_light.wav", "Morning Light", "Anna Vale", "Sunrise", 5);
        Main main = AppDriver.startMain();
        String description = "The equalizer resets after a call " + System.nanoTime();
        // Opens the More section, then Send feedback, both found by their visible text in the side
        // menu.
        clickable(find(main.menuView, main.getString(R.string.more_menu_header))).performClick();
        clickable(find(main.menuView, main.getString(R.string.send_feedback))).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.feedback_description)).setText(description);
        ((EditText) dialog.findViewById(R.id.feedback_email)).setText("reporter@example.test");
        dialog.findViewById(R.id.feedback_chip_high).performClick();
        dialog.findViewById(R.id.feedback_footer_send).performClick();
        waitFor(() -> !dialog.isShowing());
        // The thank-you toast appears only once the dialog has closed after sending.
        assertEquals(main.getString(R.string.feedback_thanks), ShadowToast.getTextOfLatestToast());

        // The description is unique, so exactly one row should match it.
        List<ParseObject> rows = ParseQuery.getQuery("BugReport").whereEqualTo("description", description).find();
        assertEquals(1, rows.size());
        assertEquals("high", rows.get(0).getString("severity"));
        assertEquals("reporter@example.test", rows.get(0).getString("email"));
        assertEquals("android", rows.get(0).getString("platform"));
        // No one is signed in (freshDevice logged out), so the report carries no user.
        assertFalse(rows.get(0).has("user"));
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** The password in the mail the backend sent to this address. */
    private static String passwordMailedTo(String email) throws Exception {
        // Mail files end in "-" + address + ".json". Because the address is unique, exactly one
        // file should match.
        File[] mails = MAIL.listFiles((d, n) -> n.endsWith("-" + email + ".json"));
        assertNotNull("no mail folder " + MAIL.getAbsolutePath(), mails);
        assertEquals(1, mails.length);
        String text = new JSONObject(new String(Files.readAllBytes(mails[0].toPath()), StandardCharsets.UTF_8))
                .getString("text");
        String marker = "Your password: ";
        // Takes the text after the marker up to the first whitespace.
        return text.substring(text.indexOf(marker) + marker.length()).split("\\s")[0];
    }

    /** Lets the app run (main looper, services, work, the answers of the backend) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        // A 20 s wall-clock limit. Each pass runs the app's pending work before sleeping 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Host.runAll();
            Thread.sleep(20);
        }
    }
}
