/*
 * Stand-in for the media provider's consent screen, which the PendingIntent of MediaStore.createDeleteRequest
 * opens (see MediaProvider.call). It asks whether the app may delete the audio files; on "Allow" it deletes
 * their rows from the media provider and ends with RESULT_OK, on "Deny" (or back) with RESULT_CANCELED, as the
 * device's screen does. The app then removes the file itself.
 */
package com.android.providers.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.os.Bundle;

public class PermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClipData uris = getIntent().getParcelableExtra("clip_data");
        new AlertDialog.Builder(this)
                .setMessage("Allow " + getApplicationInfo().loadLabel(getPackageManager()) + " to delete "
                        + (uris.getItemCount() == 1 ? "this audio file?" : uris.getItemCount() + " audio files?"))
                .setPositiveButton("Allow", (d, w) -> {
                    for (int i = 0; i < uris.getItemCount(); i++) {
                        getContentResolver().delete(uris.getItemAt(i).getUri(), null, null);
                    }
                    setResult(RESULT_OK);
                    finish();
                })
                .setNegativeButton("Deny", (d, w) -> finish())
                .setOnCancelListener(d -> finish())
                .show();
    }
}
