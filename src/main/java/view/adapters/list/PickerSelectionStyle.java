/*
 * Gives a selected picker row a faint tint of the primary colour, or a fixed gray when that colour
 * is 0, on a rounded background.
 */
package view.adapters.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelvinix.music_pitcher.R;

import objects.Constants;

/**
 * Shared selected-row styling for picker-style song lists.
 */
class PickerSelectionStyle {

    private PickerSelectionStyle() {
    }

    static void applySelected(Context context, View songMainLayout) {
        try {
            int color = Constants.primaryColor != 0 ? Constants.primaryColor : 0xFF969494;
            Drawable background = ContextCompat.getDrawable(context, R.drawable.white_rounded);
            if (background != null && songMainLayout != null) {
                // mutate() keeps the tint from spreading to other rows that use the same drawable
                // resource. Alpha 46 of 255 keeps the tint light. On failure the exception is only
                // logged and the existing background stays.
                Drawable wrapped = DrawableCompat.wrap(background.mutate());
                DrawableCompat.setTint(wrapped, ColorUtils.setAlphaComponent(color, 46));
                songMainLayout.setBackground(wrapped);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
