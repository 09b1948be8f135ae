/*
 * Builds a plain-text ACTION_SEND intent with the given subject and body and lists every activity
 * that can receive it, leaving out this app's own package. When a Main is available, those
 * activities appear as rows in a dialog hosted by Main. Picking a row sends a copy of the intent
 * straight to that activity and logs a channel index from channelIndex. With no Main, with no
 * targets, or when building the list or dialog throws, the system chooser is shown instead.
 */
package managers.other;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.R;

import java.util.LinkedList;
import java.util.List;

import managers.background.AnalyticsHelper;

import objects.Constants;

import view.adapters.list.ShareIntentListAdapter;

/**
 * Shares the app: a list of the apps that take plain text, each row with its icon and label;
 * the picked app gets the subject and body. The share is logged by channel.
 */
public class ShareHelper {

    public static String TAG = ShareHelper.class.getName();

    /**
     * @param appName     title of the share list
     * @param analyticsId the app's analytics id, named in the share log line
     */
    public static void share(final Context context, final Main main, String appName, String analyticsId,
                             String subject, String body) {
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);

        try {
            Log.d(TAG, "share " + appName + " (" + analyticsId + ")");

            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> resolved = packageManager.queryIntentActivities(sendIntent, 0);
            // Final so the click listener can read it. The adapter is built over this same list,
            // so the row position `which` indexes the picked ResolveInfo directly.
            final LinkedList<ResolveInfo> targets = new LinkedList<>();
            for (ResolveInfo info : resolved) {
                // The app itself is no place to share the app to.
                if (info.activityInfo != null && !context.getPackageName().equals(info.activityInfo.packageName)) {
                    targets.add(info);
                }
            }

            // The list rows inflate through Main, so without it (or without targets) the system
            // chooser is used instead.
            if (main == null || targets.isEmpty()) {
                shareWithChooser(context, sendIntent, appName);
                return;
            }

            ShareIntentListAdapter adapter = new ShareIntentListAdapter(main, R.layout.share_list_item, targets);
            new AlertDialog.Builder(main)
                    .setTitle(appName)
                    .setAdapter(adapter, (dialog, which) -> {
                        try {
                            ResolveInfo picked = targets.get(which);
                            // A copy keeps sendIntent itself without a component, so every later
                            // click starts from the same implicit intent. Setting the component
                            // makes the copy go only to the picked activity.
                            Intent intent = new Intent(sendIntent);
                            intent.setComponent(new ComponentName(picked.activityInfo.packageName, picked.activityInfo.name));
                            // The result returns to Main tagged with Constants.SHARE_REQUEST_CODE.
                            main.startActivityForResult(intent, Constants.SHARE_REQUEST_CODE);
                            // This is logged only after the start call returns, so a failed start
                            // logs nothing. An app outside the four channels is logged with -1.
                            AnalyticsHelper.logShareRate(main, channelIndex(picked.activityInfo.packageName));
                        } catch (Exception e) {
                            // A failure after the dialog is showing is only printed. It does not
                            // fall back to the chooser.
                            e.printStackTrace();
                        }
                    })
                    .show();
        } catch (Exception e) {
            // Any failure before the dialog shows, including in the query, the adapter or the
            // builder, ends up here and still offers the share through the chooser.
            e.printStackTrace();
            shareWithChooser(context, sendIntent, appName);
        }
    }

    private static void shareWithChooser(Context context, Intent sendIntent, String title) {
        try {
            Intent chooser = Intent.createChooser(sendIntent, title);
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK,
            // otherwise startActivity throws.
            if (!(context instanceof Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The share-rate option index of an app, as AnalyticsCatalog.shareChannelForIndex reads it:
     * 0 facebook, 1 whatsapp, 2 message, 3 email; -1 for any other app.
     */
    static int channelIndex(String packageName) {
        if (packageName == null) return -1;
        // Lowercased, so the checks ignore case. The rules are tried in order and the first match
        // wins. For example, "com.facebook.orca" gives 0, "com.android.mms" gives 2, and a name
        // holding both "messaging" and "mail" gives 2, never 3.
        String p = packageName.toLowerCase();
        if (p.startsWith("com.facebook.")) return 0;
        // There is no trailing dot here, unlike the rule above, so names that merely begin with
        // "com.whatsapp" also count as 1.
        if (p.startsWith("com.whatsapp")) return 1;
        if (p.contains("mms") || p.contains("messaging") || p.contains(".sms") || p.endsWith(".messages")) return 2;
        if (p.contains("mail") || p.contains("outlook")) return 3;
        return -1;
    }
}
