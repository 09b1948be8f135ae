/*
 * Returns true only once a launch call has run without throwing, so a caller can react when it
 * returns false.
 */
package view.store;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import managers.UI.AlertHelper;
import managers.store.StoreLinks;
import managers.store.StoreManifest;

public final class StoreLinkOpener {

    private StoreLinkOpener() {
    }

    // Only https links are opened. Play Store links go out as a plain VIEW intent,
    // everything else through Custom Tabs.
    public static boolean open(@Nullable Activity activity, @NonNull String url) {
        if (activity == null || !StoreManifest.isHttps(url)) {
            return false;
        }
        try {
            if (StoreLinks.opensPlayStore(url)) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addCategory(Intent.CATEGORY_BROWSABLE));
            } else {
                AlertHelper.openUrlWithCustomTabs(activity, url);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
