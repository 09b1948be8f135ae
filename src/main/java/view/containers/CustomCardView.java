/*
 * Shows a card whose look comes from a tinted rounded drawable set as the view background, while
 * CardView's own card colour is made transparent. The XML constructors first read an optional
 * corner radius, then every constructor applies a theme colour picked from the stored
 * "main_theme_color" value. panelDrawable builds each background and applies that radius, and the
 * public setters reuse it with a caller-chosen colour. Each colour path creates the shared
 * MusicService.localDataBase if it is still null.
 */
package view.containers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import managers.data.database.LocalDataBase;

public class CustomCardView extends CardView {
    /** Corner radius read from XML; negative keeps the drawable's own radius. */
    private float panelCornerRadiusPx = -1f;

    public CustomCardView(Context context) {
        super(context);
        setBackColor(context);
    }

    public CustomCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readPanelAttrs(context, attrs);
        setBackColor(context);
    }

    public CustomCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readPanelAttrs(context, attrs);
        setBackColor(context);
    }

    /**
     * A null attribute set means the view was built from code, so the radius stays at -1 and each
     * drawable keeps its own corners.
     */
    private void readPanelAttrs(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.CustomCardView);
        try {
            // Index 0 is the first attribute of the CustomCardView styleable; when it is absent
            // the -1 default keeps the override off.
            panelCornerRadiusPx = styled.getDimension(0, -1f);
        } finally {
            // The finally block returns the TypedArray even if reading the dimension throws.
            styled.recycle();
        }
    }

    /**
     * Returns null when the resource cannot be loaded, and setBackground then leaves the card with
     * no background.
     */
    private Drawable panelDrawable(int shapeRes, int tintColor) {
        Drawable d = ContextCompat.getDrawable(getContext(), shapeRes);
        if (d == null) {
            return null;
        }
        // mutate() gives this view its own drawable state, so the radius and tint set below do not
        // change other users of the same resource.
        d = d.mutate();
        // The override applies only to GradientDrawable shapes and only when the radius is zero or
        // more, so 0 gives square corners.
        if (panelCornerRadiusPx >= 0f && d instanceof GradientDrawable) {
            ((GradientDrawable) d).setCornerRadius(panelCornerRadiusPx);
        }
        // The drawable is wrapped before tinting so DrawableCompat.setTint works on older platform
        // versions.
        d = DrawableCompat.wrap(d);
        DrawableCompat.setTint(d, tintColor);
        return d;
    }

    private void setBackColor(Context context) {
        if (MusicService.localDataBase == null)
            MusicService.localDataBase = new LocalDataBase(getContext());

        int backColor;
        // A stored value of 0 selects the dark panel colour, and any other value selects the light
        // gray one.
        if (MusicService.localDataBase.getInt("main_theme_color") == 0)
            backColor = ContextCompat.getColor(getContext(), R.color.darken_screen);
        else
            backColor = ContextCompat.getColor(getContext(), R.color.lighten_gray_screen);

        // A transparent card colour lets only the tinted drawable show.
        setCardBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        setBackground(panelDrawable(R.drawable.white_rounded_no_padding, backColor));
    }

    /**
     * Uses the light_gradient shape tinted with the given colour instead of the theme colour.
     */
    public void setBackColor(int color) {
        if (MusicService.localDataBase == null)
            MusicService.localDataBase = new LocalDataBase(getContext());

        setCardBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        setBackground(panelDrawable(R.drawable.light_gradient, color));
    }

    /**
     * Uses the same rounded shape as the constructors, but with the caller's colour instead of the
     * theme colour.
     */
    public void setPlainBackColor(int color) {
        if (MusicService.localDataBase == null)
            MusicService.localDataBase = new LocalDataBase(getContext());

        setCardBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        setBackground(panelDrawable(R.drawable.white_rounded_no_padding, color));
    }
}
