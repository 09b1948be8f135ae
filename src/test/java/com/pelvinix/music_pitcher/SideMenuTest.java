/*
 * Drives Main under Robolectric the way a user would, through the side menu and the dialogs,
 * settings and Tips activity it opens. Each test then checks both what the screen shows and what
 * MusicService.localDataBase stored. start keeps the ActivityController in a field, so that
 * recreated can fetch the rebuilt Main after a setting recreates it. After each click the helpers
 * call Host.runAll so queued work has finished before an assertion reads the result. Dialogs are
 * read with ShadowDialog.getLatestDialog, so each check must come right after the click that
 * opened its dialog.
 */
package com.pelvinix.music_pitcher;

import static com.pelvinix.music_pitcher.AppDriver.clickable;
import static com.pelvinix.music_pitcher.LibraryUi.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.un4seen.bass.BASS;

import managers.cast.MusicServiceGate;
import objects.Constants;
import objects.DesignPalette;
import view.custom.SubscriptionView;
import view.custom.TabsManagementView;
import view.pulse.PulseActivity;
import view.tips.TipsActivity;

/**
 * The side menu and the screens it leads to, as the user drives them: the toolbar's "more" button opens the
 * menu; its switch rows store their setting and the screen follows; the tab manager hides a tab from the
 * pager; the target pitch card changes the tuning the player uses; a skin, the main colour and the theme
 * recolour the toolbar; the Tips screen lists the tips and Main does what a tip asks; a Pro row opens the
 * paywall, where billing (unpaid, no Play Store) offers nothing to buy; back at the root asks before exiting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class SideMenuTest {

    // Used by recreated and by the tip test's teardown; controller.get() returns the current
    // instance, which changes after a recreate.
    private ActivityController<Main> controller;

    @Before
    public void freshDevice() {
        // These are static fields, not activity state, so a value left by an earlier test could
        // otherwise make this user Pro or reuse its stored settings.
        MusicService.localDataBase = null;
        Constants.proActivated = false;
        Constants.subscriptionActivated = false;
    }

    private Main start() throws Exception {
        // One 60-second song, long enough for the first test to play it through several re-tunes
        // and still find it playing.
        Host.putSong("morning_light.wav", "Morning Light", "Anna Vale", "Sunrise", 60);
        Host.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Built from the package's real launch intent, with window focus given as on a device.
        controller = Robolectric.buildActivity(Main.class, launch).setup().windowFocusChanged(true);
        Host.runAll();
        return controller.get();
    }

    @Test
    public void menuRowsStoreTheirSettingsAndTheAppFollows() throws Exception {
        Main main = start();
        openMenu(main);

        // Keep screen on: stored, and the window keeps the screen on.
        section(main, R.string.general_menu_header);
        row(main, R.string.keep_screen_on).performClick();
        assertTrue(MusicService.localDataBase.getBoolean("keep_screen_on"));
        // Reading the live window attributes proves the setting was applied and not only stored.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Tabs, a free user: hiding Albums is Pro (the pitch shows, nothing is saved); hiding Radio is free,
        // and the rebuilt pager no longer has it.
        String radio = main.getString(R.string.header_radio);
        String albums = main.getString(R.string.header_album);
        // Radio must be present first, or its absence at the end would prove nothing.
        assertTrue(pageTitles(main).contains(radio));
        section(main, R.string.design_menu_header);
        clickable(find(main.menuView, main.getString(R.string.manage_tabs))).performClick();
        Host.runAll();
        // Choosing Manage tabs closes the menu; the manager view is then found by its type inside
        // extraViewContainer.
        assertFalse(main.slidingMenuLayer.isOpened());
        TabsManagementView tabs =
                (TabsManagementView) AppDriver.find(main.extraViewContainer, TabsManagementView.class::isInstance);
        // Tapping Albums turns it off; saving then meets the Pro check and shows the pitch dialog
        // instead of storing anything.
        find(tabs, albums).performClick();
        find(tabs, main.getString(R.string.tabs_save)).performClick();
        Host.runAll();
        Dialog pitch = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.pro_context_tabs), text(pitch.getWindow().getDecorView(), R.id.pm_title));
        pitch.dismiss();
        // The same Main instance means the refused save did not rebuild the screen.
        assertSame(main, controller.get());
        assertTrue(pageTitles(main).contains(albums));
        // Albums is tapped again to turn it back on before Radio is turned off, so the save holds
        // only a free change.
        find(tabs, albums).performClick();
        find(tabs, radio).performClick();
        find(tabs, main.getString(R.string.tabs_save)).performClick();
        // This save rebuilds Main, and the new pager lists every tab but Radio, in the order
        // asserted.
        main = recreated(main);
        assertEquals(Arrays.asList("All songs", albums, "Artists", "Genres", "Playlists", "Folders"), pageTitles(main));

        // Landscape, a Pro row (the test's own call makes this user Pro): turned off, the screen stays portrait.
        Constants.proActivated = true;
        openMenu(main);
        section(main, R.string.general_menu_header);
        // With Pro set just above, the click stores landscape_off instead of showing a pitch, and
        // the activity requests portrait.
        row(main, R.string.landscape_widget).performClick();
        assertTrue(MusicService.localDataBase.getBoolean("landscape_off"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());

        // Target pitch, while a song plays at 432 Hz. Typed: no frequency is refused; 450 becomes the custom
        // target and the playing song is re-tuned to it.
        main.slidingMenuLayer.closeLayer(false);
        // The menu is closed before the song row on the main page is tapped.
        clickable(find(main.mainPage, "Morning Light")).performClick();
        // Playback may not start at once. This polls up to 250 times with 20 ms sleeps, about five
        // seconds, running queued work each round until the BASS channel reports playing.
        for (int i = 0; i < 250 && BASS.BASS_ChannelIsActive(AudioPlayer432.channel) != BASS.BASS_ACTIVE_PLAYING; i++) {
            Host.runAll();
            Thread.sleep(20);
        }
        // Worked number: 432 Hz gives 12 * log2(432/440) ≈ -0.318 semitones, the shift the player
        // must hold before any change.
        assertEquals(semitones(432), AudioPlayer432.currentShiftSemitones(), 0.001);
        View picker = openTargetPicker(main);
        TextView typed = (TextView) AppDriver.find(picker, EditText.class::isInstance);
        // 0 is refused: the field shows the invalid-value error and the resolved target stays at
        // 432 Hz.
        typed.setText("0");
        find(picker, main.getString(R.string.tf_custom_set)).performClick();
        assertEquals(main.getString(R.string.tf_custom_invalid), String.valueOf(typed.getError()));
        assertEquals(432.0, MusicServiceGate.resolveCurrentTargetHz(), 0.01);
        typed.setText("450");
        find(picker, main.getString(R.string.tf_custom_set)).performClick();
        // Host.runAll lets the re-tune reach the player before its shift is read.
        Host.runAll();
        assertEquals(450.0, MusicServiceGate.resolveCurrentTargetHz(), 0.01);
        assertTrue(MusicService.localDataBase.getBoolean("use_custom_pitch"));
        assertEquals("450 Hz", text(main.menuView, R.id.target_freq_current));
        // For 450 Hz the expected shift is 12 * log2(450/440) ≈ +0.389 semitones.
        assertEquals(semitones(450), AudioPlayer432.currentShiftSemitones(), 0.001);

        // The 528 preset: the player's target, and the screen is rebuilt for the texts that name it.
        picker = openTargetPicker(main);
        // Picking a preset rebuilds Main, so the menu text is read from the new instance that
        // recreated returns.
        clickable(find(picker, "528 Hz")).performClick();
        main = recreated(main);
        assertEquals(528.0, MusicServiceGate.resolveCurrentTargetHz(), 0.01);
        // The preset is stored by its SWITCH_PITCH value and use_custom_pitch is cleared, so the
        // typed 450 no longer wins.
        assertEquals(Constants.SWITCH_PITCH.LOVE.getValue(), MusicService.localDataBase.getInt("which_pitch"));
        assertFalse(MusicService.localDataBase.getBoolean("use_custom_pitch"));
        assertEquals("528 Hz", text(main.menuView, R.id.target_freq_current));
        // Tuned to the nearest note (the default), 528 Hz is the C5 of A4 = 444 Hz; the song plays on.
        assertEquals(semitones(444), AudioPlayer432.currentShiftSemitones(), 0.001);
        // The channel still playing shows the rebuild of the screen did not stop playback.
        assertEquals(BASS.BASS_ACTIVE_PLAYING, BASS.BASS_ChannelIsActive(AudioPlayer432.channel));
    }

    @Test
    public void aSkinOrAMainColourRecoloursTheToolbar() throws Exception {
        Main main = start();
        openMenu(main);
        section(main, R.string.theme_menu_header);

        // Skins: Nightfall is Pro (its pitch shows, nothing changes); Aurora is free.
        clickable(find(main.menuView, main.getString(R.string.skins_title))).performClick();
        Host.runAll();
        // The toolbar colour is taken before the Pro skin is tried, so the refused choice can be
        // shown to change nothing.
        int before = toolbarGround(main);
        // The skins list opens as a dialog; its rows are found by name inside that dialog's decor
        // view.
        clickable(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Nightfall")).performClick();
        Host.runAll();
        Dialog pitch = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.pro_context_skins), text(pitch.getWindow().getDecorView(), R.id.pm_title));
        pitch.dismiss();
        assertEquals(before, toolbarGround(main));
        // openMenu reopens the menu only if the pitch left it closed, then the skins list is
        // opened again.
        openMenu(main);
        clickable(find(main.menuView, main.getString(R.string.skins_title))).performClick();
        Host.runAll();
        clickable(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Aurora")).performClick();
        Host.runAll();
        assertEquals("Aurora", MusicService.localDataBase.getString("current_skin_name"));
        // The expected colour is derived with DesignPalette from the same inputs, so the test does
        // not hard-code the resulting glow.
        assertEquals(new DesignPalette(-3726156, -1591221, -14739664, true).glow, toolbarGround(main));

        // Main colour: a swatch of the picker, applied.
        openMenu(main);
        clickable(find(main.menuView, main.getString(R.string.select_color))).performClick();
        Host.runAll();
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        int teal = 0xFF14B8A6;
        // The swatch is found by its content description, the colour's hex string; the same colour
        // as an int is what primary_color must store.
        AppDriver.find(picker, v -> "#14B8A6".contentEquals(String.valueOf(v.getContentDescription()))).performClick();
        picker.findViewById(R.id.color_apply).performClick();
        Host.runAll();
        assertEquals(teal, MusicService.localDataBase.getInt("primary_color"));
        // Only the first palette argument differs from the Aurora case, so a matching glow shows
        // the picked colour reached the toolbar.
        assertEquals(new DesignPalette(teal, -1591221, -14739664, true).glow, toolbarGround(main));

        // Theme: dark -> light; the rebuilt screen draws the toolbar in the light palette.
        openMenu(main);
        clickable(find(main.menuView, main.getString(R.string.switch_to_light_theme))).performClick();
        main = recreated(main);
        // After the switch main_theme_color is 1. The palette's last argument turning from true to
        // false gives the light toolbar.
        assertEquals(1, MusicService.localDataBase.getInt("main_theme_color"));
        assertEquals(new DesignPalette(teal, -1591221, -14739664, false).glow, toolbarGround(main));
        assertEquals(DesignPalette.INK, ((TextView) main.toolbarHeaderView.findViewById(R.id.main_title)).getCurrentTextColor());
    }

    @Test
    public void aProRowOpensThePaywallAndNothingBecomesPro() throws Exception {
        Main main = start();
        openMenu(main);
        section(main, R.string.general_menu_header);

        // A free user's Landscape switch: the Pro pitch for landscape, nothing stored.
        row(main, R.string.landscape_widget).performClick();
        Host.runAll();
        assertFalse(MusicService.localDataBase.getBoolean("landscape_off"));
        Dialog pitch = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.pro_context_landscape), text(pitch.getWindow().getDecorView(), R.id.pm_title));

        // Its CTA opens the full paywall. Billing answers unpaid with no plans: no plan pills, no price, a plain CTA.
        pitch.findViewById(R.id.pm_cta).performClick();
        Host.runAll();
        Dialog paywall = ShadowDialog.getLatestDialog();
        assertNotSame(pitch, paywall);
        View view = AppDriver.find(paywall.getWindow().getDecorView(), SubscriptionView.class::isInstance);
        assertNotNull(view);
        assertEquals(main.getString(R.string.pro_context_landscape), text(view, R.id.subscribe_tagline_text));
        // With billing reporting no plans, every priced element is GONE and the CTA falls back to
        // the plain text.
        assertEquals(View.GONE, view.findViewById(R.id.plan_monthly).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.plan_yearly).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.price_line).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.lifetime_banner).getVisibility());
        assertEquals(main.getString(R.string.subscribe_cta_plain), text(view, R.id.cta));

        // Subscribing finds nothing to buy: the paywall closes and the user stays free.
        view.findViewById(R.id.cta).performClick();
        Host.runAll();
        assertFalse(paywall.isShowing());
        assertFalse(Constants.isProEntitled());
        assertFalse(MusicService.localDataBase.getBoolean("pro_activated"));
        assertFalse(MusicService.localDataBase.getBoolean("landscape_off"));

        // The More section's subscription row opens the same paywall, its text without a price.
        section(main, R.string.more_menu_header);
        clickable(find(main.menuView, main.getString(R.string.buy_full_app))).performClick();
        Host.runAll();
        assertNotNull(AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                SubscriptionView.class::isInstance));
    }

    @Test
    public void theTipsScreenListsTheTipsAndMainDoesWhatATipAsks() throws Exception {
        Main main = start();
        openMenu(main);
        // Eight tips are new before any visit, matching the eight rows listed on the later visit.
        assertEquals("8 new", text(main.menuView, R.id.menu_tips_badge));
        main.menuView.findViewById(R.id.menu_tips).performClick();
        Host.runAll();
        assertFalse(main.slidingMenuLayer.isOpened());
        // Main starts TipsActivity for a result with request code 4322. Robolectric only records
        // that start, so the test builds the activity itself from the captured intent.
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TipsActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(4322, open.requestCode);

        ActivityController<TipsActivity> tipsScreen = Robolectric.buildActivity(TipsActivity.class, open.intent).setup();
        TipsActivity tips = tipsScreen.get();
        // The featured tip is the new tip of the highest priority; the others are listed with their texts.
        assertEquals(tips.getString(R.string.tips_pulse_title), text(tips.getWindow().getDecorView(), R.id.tips_featured_title));
        // The featured tip is shown apart from the list, so the list holds the seven others, and
        // index 4 is the radio tip.
        ViewGroup list = tips.findViewById(R.id.tips_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.tip_title));
        }
        assertEquals(Arrays.asList("Fine-tune the sound", "Watch the music", "Sing along", "Fix song info in one tap",
                "Tune in to the radio", "Keep your playlists safe", "Enjoying the app?"), titles);
        View radioRow = list.getChildAt(4);
        assertEquals(tips.getString(R.string.tips_radio_text), text(radioRow, R.id.tip_text));

        // The radio tip's button hands its action back to Main, which opens the Radio tab.
        radioRow.performClick();
        // Tapping a row opens a popup; its CTA sets RESULT_OK and finishes TipsActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.tip_popup_cta).performClick();
        assertTrue(tips.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tips).getResultCode());
        tipsScreen.pause().stop().destroy();
        // The result is handed to Main by hand with the tips screen's code and data; Main then
        // moves the pager to Radio.
        shadowOf(main).receiveResult(open.intent, shadowOf(tips).getResultCode(), shadowOf(tips).getResultIntent());
        Host.runAll();
        assertEquals(main.getString(R.string.header_radio),
                main.viewPager.getAdapter().getPageTitle(main.viewPager.getCurrentItem()).toString());
        // Every tip on the screen was seen: none is new any more. On the next visit nothing is featured, and
        // the used tip is done (not put back to seen by the visit) and listed last.
        assertEquals(View.GONE, main.menuView.findViewById(R.id.menu_tips_badge).getVisibility());
        // A second visit, built from the same intent, shows the tip states stored by the first.
        TipsActivity again = Robolectric.buildActivity(TipsActivity.class, open.intent).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.tips_featured).getVisibility());
        list = again.findViewById(R.id.tips_list);
        assertEquals(8, list.getChildCount());
        assertEquals(again.getString(R.string.tips_pulse_title), text(list.getChildAt(0), R.id.tip_title));
        assertEquals(again.getString(R.string.tips_state_seen), text(list.getChildAt(0), R.id.tip_state));
        assertEquals(again.getString(R.string.tips_radio_title), text(list.getChildAt(7), R.id.tip_title));
        assertEquals(again.getString(R.string.tips_state_done), text(list.getChildAt(7), R.id.tip_state));
    }

    @Test
    public void aTipPopsUpOnceAfterTheFirstStart() throws Exception {
        Main main = start();
        // The main looper's clock is moved four seconds ahead, so the delayed tip popup gets
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Host.runAll();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals(main.getString(R.string.tips_pulse_title), text(tip.getWindow().getDecorView(), R.id.tip_popup_title));
        tip.findViewById(R.id.tip_popup_cta).performClick();
        // The pulse tip's CTA starts PulseActivity.
        assertEquals(PulseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Seen now: the menu counts one new tip less.
        openMenu(main);
        assertEquals("7 new", text(main.menuView, R.id.menu_tips_badge));

        // The next start (within three days) pops none.
        controller.pause().stop().destroy();
        // A fresh Main over the same intent; the controller field still holds the destroyed one,
        // which the test no longer uses.
        Robolectric.buildActivity(Main.class, main.getIntent()).setup().windowFocusChanged(true);
        Host.runAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Host.runAll();
        // The same dialog still being the latest proves no new tip popped up.
        assertSame(tip, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backAtTheRootAsksAndExitCloses() throws Exception {
        Main main = start();
        // Back first closes the open menu, then asks at the root.
        openMenu(main);
        pressBack(main);
        assertFalse(main.slidingMenuLayer.isOpened());
        pressBack(main);
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        View root = question.getWindow().getDecorView();
        assertNotNull(find(root, main.getString(R.string.exit_question)));
        assertFalse(main.isFinishing());

        // The second answer is the one that exits; Main finishing is the proof.
        find(root, main.getString(R.string.exit_answer2)).performClick();
        Host.runAll();
        assertTrue(main.isFinishing());
    }

    // Sends a full press, down then up, then runs queued work so the effect is visible to the
    // caller.
    private static void pressBack(Main main) throws Exception {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.runAll();
    }

    /** The colour the toolbar shows: the top of the screen's background gradient, which it lies on. */
    private static int toolbarGround(Main main) {
        // Casts main_root's background to GradientDrawable; getColors()[0] is its first, top
        // colour.
        return ((android.graphics.drawable.GradientDrawable) main.findViewById(R.id.main_root).getBackground())
                .getColors()[0];
    }

    // ---- helpers --------------------------------------------------------------------------------

    /** Opens the side menu with the toolbar's "more" button, unless it is open still. */
    private static void openMenu(Main main) throws Exception {
        // An open menu is left as it is, so the click cannot change its state; the final assert
        // checks it is open either way.
        if (main.slidingMenuLayer.isOpened()) return;
        main.toolbarHeaderView.findViewById(R.id.more_button).performClick();
        Host.runAll();
        assertTrue(main.slidingMenuLayer.isOpened());
    }

    /** The shift, in semitones, that re-tunes A4 = 440 Hz to the given A4. */
    private static float semitones(double a4) {
        // 12 * log2(a4 / 440), computed with natural logs; for example 444 Hz gives ≈ +0.157, the
        // shift the 528 preset must produce.
        return (float) (12 * Math.log(a4 / 440) / Math.log(2));
    }

    /** The picker of the menu's target pitch card. */
    private static View openTargetPicker(Main main) throws Exception {
        openMenu(main);
        // switch_tune_ll is the target pitch card. Its picker opens as a dialog, whose decor view
        // is returned for lookups.
        main.menuView.findViewById(R.id.switch_tune_ll).performClick();
        Host.runAll();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The screen Main.recreate() rebuilt. */
    private Main recreated(Main before) throws Exception {
        // The first run lets the pending recreate happen before the controller is read. The second
        // lets the new Main finish its start-up work.
        Host.runAll();
        Main after = controller.get();
        assertNotSame(before, after);
        Host.runAll();
        return after;
    }

    private static List<String> pageTitles(Main main) {
        List<String> titles = new ArrayList<>();
        // Titles come from the adapter rather than from views, so tabs scrolled out of sight still
        // count.
        for (int i = 0; i < main.viewPager.getAdapter().getCount(); i++) {
            titles.add(main.viewPager.getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    private static void section(Main main, int title) throws Exception {
        // Clicks a section header so the rows under it can be found by the calls that follow.
        clickable(find(main.menuView, main.getString(title))).performClick();
        Host.runAll();
    }

    private static View row(Main main, int text) {
        // Returns the view found by its text, not a clickable parent; callers that need the row
        // itself wrap it in clickable.
        return find(main.menuView, main.getString(text));
    }

    private static String text(View root, int id) {
        // A missing id or a view that is not a TextView throws here, so the test fails at the
        // lookup.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
