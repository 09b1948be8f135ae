/*
 * Prints a text dump of the app's launch screen, and optionally saves a PNG of it, by running a
 * one-test JUnit class from a plain main method. main hands Screen to JUnitCore so that
 * RobolectricTestRunner builds the Android sandbox. Screen.show puts three songs on the device,
 * launches the activity the manifest names as launcher, runs queued work, lays the view tree out
 * and walks it depth-first with dump. The process exit code reports whether the run passed.
 */
package com.pelvinix.music_pitcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app's launcher activity under Robolectric outside surefire and prints what its screen
 * shows (one line per visible view: class, id, text). With -Dscreenshot=FILE it also writes a PNG.
 * The device's storage holds a few songs it makes (see {@link Host}); the app finds them through MediaStore.
 *   mvn -q test-compile exec:exec   (see pom.xml)   or   java -cp ... com.pelvinix.music_pitcher.ShowScreen
 */
public class ShowScreen {

    public static void main(String[] args) {
        // Screen goes through JUnitCore rather than being called directly, because only the runner
        // applies the sandbox and the @Config and @GraphicsMode settings on Screen.
        Result result = new JUnitCore().run(Screen.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Exits with 1 on any failure so a calling build step sees it; the traces were already
        // printed to stderr.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The JUnit "test" that runs inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
    public static class Screen {
        @Test
        public void show() throws Exception {
            Host.putSong("morning_light.wav", "Morning Light", "Anna Vale", "Sunrise", 5);
            Host.putSong("river_song.wav", "River Song", "Anna Vale", "Sunrise", 4);
            Host.putSong("night_drive.wav", "Night Drive", "The Tunings", "Roads", 6);
            // The songs are put before Host.start and the launch, so the library the screen shows
            // already holds them.
            Host.start();
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // Without a launcher entry there is nothing to show, so the run returns and still
            // counts as passed.
            if (launch == null) {
                System.out.println("no launcher activity is declared in the manifest yet");
                return;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls =
                    (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            // setup() takes the activity through create, start and resume. Host.runAll is called
            // after it so that work queued during start-up has run before the tree is laid out and
            // read.
            Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
            Host.runAll();
            View root = activity.getWindow().getDecorView();
            AppDriver.layout(root);
            System.out.println("screen of " + cls.getName() + " (title: " + activity.getTitle() + ")");
            dump(root, 0);
            String png = System.getProperty("screenshot");
            if (png != null && !png.isEmpty()) {
                // 720 x 1280 pixels is the w360dp-h640dp configuration at xhdpi, which scales each
                // dp by 2. The white fill shows under any transparent parts of the tree.
                Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                root.draw(canvas);
                File out = new File(png);
                // A bare file name has no parent, so mkdirs is only tried when the path names a
                // directory.
                if (out.getParentFile() != null) out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                }
                System.out.println("screenshot: " + out.getAbsolutePath());
            }
        }

        // Prints one line per visible view, indented two spaces per depth level, then recurses
        // into a ViewGroup's children. A view that is not VISIBLE returns at once, so its whole
        // subtree is left out even where its children are visible.
        private static void dump(View v, int depth) {
            if (v.getVisibility() != View.VISIBLE) return;
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < depth; i++) line.append("  ");
            line.append(v.getClass().getSimpleName());
            if (v.getId() != View.NO_ID) {
                // Ids made at runtime have no resource entry and make the lookup throw; the id is
                // then printed in hex instead.
                try {
                    line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
                } catch (RuntimeException ignored) {
                    line.append(" #").append(Integer.toHexString(v.getId()));
                }
            }
            if (v instanceof TextView) {
                CharSequence t = ((TextView) v).getText();
                if (t != null && t.length() > 0) line.append(" \"").append(t).append('"');
            }
            // Checked state is shown for switches, check boxes and other CompoundButtons, since
            // their text alone would not reveal it.
            if (v instanceof CompoundButton) line.append(((CompoundButton) v).isChecked() ? " [on]" : " [off]");
            if (v.getContentDescription() != null) line.append(" (").append(v.getContentDescription()).append(')');
            // Sizes are in pixels after the layout pass, so a view that layout gave no room shows
            // as 0x0.
            line.append(" ").append(v.getWidth()).append('x').append(v.getHeight());
            System.out.println(line);
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
            }
        }
    }
}
