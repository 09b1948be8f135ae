package view.store;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.pelvinix.music_pitcher.R;

import objects.Constants;

public final class StoreColors {

    private StoreColors() {
    }

    // The user's accent, made opaque; a very dark one is lifted toward white.
    public static int accent(@NonNull Context context) {
        int accent = ColorUtils.setAlphaComponent(
                Constants.primaryColor != 0 ? Constants.primaryColor
                        : ContextCompat.getColor(context, R.color.att_color), 0xFF);
        // The luminance threshold is 0.18; accents below it are blended 45% toward white so they
        // stay visible on a dark surface.
        if (ColorUtils.calculateLuminance(accent) < 0.18) {
            accent = ColorUtils.blendARGB(accent, Color.WHITE, 0.45f);
        }
        return accent;
    }

    // Ink for text on the accent fill: white when it reaches 3:1 contrast, near-black otherwise.
    @ColorInt
    public static int onAccent(@ColorInt int accent) {
        // Contrast between white and the accent, which is always opaque after accent(). Below 3.0
        // the text falls back to near-black ink.
        return ColorUtils.calculateContrast(Color.WHITE, accent) >= 3.0
                ? Color.WHITE : 0xFF101015;
    }
}
