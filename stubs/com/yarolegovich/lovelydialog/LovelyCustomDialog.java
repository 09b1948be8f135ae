// Stand-in for com.yarolegovich.lovelydialog.LovelyCustomDialog of the LovelyDialog library, which no
// registry serves: a lovely dialog showing a view the caller gives. Written from the app's callers.
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.view.View;

public class LovelyCustomDialog extends AbsLovelyDialog<LovelyCustomDialog> {

    public LovelyCustomDialog(Context context, int theme) {
        super(context, theme);
    }

    /** Shows the view below the (optional) coloured top, title and message. */
    public LovelyCustomDialog setView(View view) {
        setContent(view);
        return this;
    }
}
