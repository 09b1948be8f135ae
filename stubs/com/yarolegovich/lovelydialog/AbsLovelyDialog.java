// Stand-in for com.yarolegovich.lovelydialog.AbsLovelyDialog of the LovelyDialog library (a fork of it
// with a top subtitle and a static Styler), which no registry serves. Written from the app's callers:
// a Dialog with a coloured top (icon, top title, top subtitle), a title, a message, the dialog's own
// content and a row of buttons. The views are built in code and carry the app's R.id.ld_* ids.
package com.yarolegovich.lovelydialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvinix.music_pitcher.R;

/**
 * Base of the lovely dialogs. Every setter returns the concrete dialog, so calls chain.
 *
 * @param <T> the concrete dialog type
 */
public abstract class AbsLovelyDialog<T extends AbsLovelyDialog<T>> {

    /** Skins a dialog just before it is shown. */
    public interface Styler {
        void style(AbsLovelyDialog<?> d, Dialog dialog, View root);
    }

    /** Applied to every dialog when it is shown; null leaves dialogs as built. */
    public static Styler styler;

    protected final Dialog dialog;
    protected final Context context;

    protected final LinearLayout root;
    protected final LinearLayout side;
    protected final LinearLayout colorArea;
    protected final ImageView iconView;
    protected final TextView topTitleView;
    protected final TextView topSubtitleView;
    protected final TextView titleView;
    protected final TextView messageView;
    /** Holds what the concrete dialog shows: a custom view, a list, an input field. */
    protected final FrameLayout contentContainer;
    protected final LinearLayout buttonsRow;

    public AbsLovelyDialog(Context context, int theme) {
        // A plain Dialog holding views built in code, while the library builds an AlertDialog
        // around a layout inflated from XML.
        dialog = new Dialog(context, theme);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        this.context = dialog.getContext();

        root = new LinearLayout(this.context);
        root.setOrientation(LinearLayout.VERTICAL);

        side = new LinearLayout(this.context);
        side.setId(R.id.ld_side);
        side.setOrientation(LinearLayout.VERTICAL);
        root.addView(side, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        colorArea = new LinearLayout(this.context);
        colorArea.setId(R.id.ld_color_area);
        colorArea.setOrientation(LinearLayout.VERTICAL);
        colorArea.setGravity(Gravity.CENTER_HORIZONTAL);
        colorArea.setPadding(dp(16), dp(16), dp(16), dp(16));
        side.addView(colorArea, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        iconView = new ImageView(this.context);
        iconView.setId(R.id.ld_icon);
        iconView.setVisibility(View.GONE);
        colorArea.addView(iconView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        topTitleView = text(R.id.ld_top_title, 18);
        topTitleView.setGravity(Gravity.CENTER);
        colorArea.addView(topTitleView, wide(dp(8), 0));

        topSubtitleView = text(R.id.ld_top_subtitle, 14);
        topSubtitleView.setGravity(Gravity.CENTER);
        colorArea.addView(topSubtitleView, wide(dp(2), 0));

        titleView = text(R.id.ld_title, 18);
        side.addView(titleView, wide(dp(16), 0));

        messageView = text(R.id.ld_message, 15);
        side.addView(messageView, wide(dp(8), dp(8)));

        contentContainer = new FrameLayout(this.context);
        root.addView(contentContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        buttonsRow = new LinearLayout(this.context);
        buttonsRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonsRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        buttonsRow.setPadding(dp(8), 0, dp(8), 0);
        buttonsRow.setVisibility(View.GONE);
        root.addView(buttonsRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(root);
    }

    public T setTopColor(int color) {
        colorArea.setBackgroundColor(color);
        return self();
    }

    public T setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
        iconView.setVisibility(icon != null ? View.VISIBLE : View.GONE);
        return self();
    }

    public T setTopTitle(int titleRes) {
        return setTopTitle(context.getString(titleRes));
    }

    public T setTopTitle(CharSequence title) {
        show(topTitleView, title);
        return self();
    }

    public T setTopTitleColor(int color) {
        topTitleView.setTextColor(color);
        return self();
    }

    public T setTopSubtitle(CharSequence subtitle) {
        show(topSubtitleView, subtitle);
        return self();
    }

    public T setTopSubtitleColor(int color) {
        topSubtitleView.setTextColor(color);
        return self();
    }

    public T setTitle(CharSequence title) {
        show(titleView, title);
        return self();
    }

    public T setMessage(int messageRes) {
        return setMessage(context.getString(messageRes));
    }

    public T setMessage(CharSequence message) {
        show(messageView, message);
        return self();
    }

    public T setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return self();
    }

    /** Styles the dialog with the installed styler, shows it and returns it. */
    public Dialog show() {
        if (styler != null) {
            styler.style(this, dialog, root);
        }
        dialog.show();
        return dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /** Puts the concrete dialog's content below the title and message. */
    protected void setContent(View view) {
        contentContainer.removeAllViews();
        if (view != null) {
            contentContainer.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /** A button in the button row with the given id, hidden until it gets a label. */
    protected Button addButton(int id) {
        Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
        button.setId(id);
        button.setVisibility(View.GONE);
        buttonsRow.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * Shows the button with the label; a click runs the listener (may be null) and then closes
     * the dialog.
     */
    protected void setButton(Button button, CharSequence label, final View.OnClickListener listener) {
        button.setText(label);
        button.setVisibility(View.VISIBLE);
        buttonsRow.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
    }

    protected int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    private TextView text(int id, float sp) {
        TextView t = new TextView(context);
        t.setId(id);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setVisibility(View.GONE);
        return t;
    }

    private LinearLayout.LayoutParams wide(int top, int bottom) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(24), top, dp(24), bottom);
        return lp;
    }

    private static void show(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
