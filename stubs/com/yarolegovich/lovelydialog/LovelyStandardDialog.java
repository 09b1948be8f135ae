// Stand-in for com.yarolegovich.lovelydialog.LovelyStandardDialog of the LovelyDialog library, which no
// registry serves: a lovely dialog with up to three buttons (positive, negative, neutral), each of
// which runs its listener and closes the dialog. Written from the app's callers.
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.pelvinix.music_pitcher.R;

public class LovelyStandardDialog extends AbsLovelyDialog<LovelyStandardDialog> {

    private final Button positiveButton;
    private final Button negativeButton;
    private final Button neutralButton;

    public LovelyStandardDialog(Context context) {
        this(context, 0);
    }

    public LovelyStandardDialog(Context context, int theme) {
        super(context, theme);
        // Row order, start to end: neutral, negative, positive.
        neutralButton = addButton(R.id.ld_btn_neutral);
        negativeButton = addButton(R.id.ld_btn_no);
        positiveButton = addButton(R.id.ld_btn_yes);
    }

    public LovelyStandardDialog setPositiveButton(int labelRes, View.OnClickListener listener) {
        return setPositiveButton(context.getString(labelRes), listener);
    }

    public LovelyStandardDialog setPositiveButton(CharSequence label, View.OnClickListener listener) {
        setButton(positiveButton, label, listener);
        return this;
    }

    public LovelyStandardDialog setNegativeButton(int labelRes, View.OnClickListener listener) {
        return setNegativeButton(context.getString(labelRes), listener);
    }

    public LovelyStandardDialog setNegativeButton(CharSequence label, View.OnClickListener listener) {
        setButton(negativeButton, label, listener);
        return this;
    }

    public LovelyStandardDialog setNeutralButton(int labelRes, View.OnClickListener listener) {
        return setNeutralButton(context.getString(labelRes), listener);
    }

    public LovelyStandardDialog setNeutralButton(CharSequence label, View.OnClickListener listener) {
        setButton(neutralButton, label, listener);
        return this;
    }

    /** Text colour of all three buttons. */
    public LovelyStandardDialog setButtonsColor(int color) {
        positiveButton.setTextColor(color);
        negativeButton.setTextColor(color);
        neutralButton.setTextColor(color);
        return this;
    }
}
