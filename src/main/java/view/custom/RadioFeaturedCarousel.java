/*
 * Shows featured station cards in a horizontal RecyclerView that snaps to one card per fling, with
 * every card view built in code by Holder. setStations replaces the items and an optional parallel
 * list of source positions, refreshes the adapter, and hides the whole strip when there are no
 * items. Each bound card shows a one-based rank, the name, comma-separated tags shown with dot
 * separators, and a logo loaded by Glide. A tap on the card or its listen pill reports onPlay, and
 * a long press reports onMenu; both pass the source position rather than the display index. Card
 * width and height are fixed when each holder is created.
 */
package view.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import managers.UI.Design;

import objects.DesignPalette;
import objects.StreamingPlaylistItem;

/**
 * Horizontal carousel of featured stations.
 *
 * <p>Cards show a primary-tinted gradient wash, a hairline, a rounded square station logo and
 * a gold rank eyebrow. The strip is overscroll-suppressed and snap-enabled.</p>
 */
public class RadioFeaturedCarousel extends RecyclerView {

    /**
     * Callbacks come from card click handlers that read the listener field at click time, so it
     * can be set before or after setStations.
     */
    public interface Listener {
        /** Play the tapped card. {@code position} is the card's source position. */
        void onPlay(int position, StreamingPlaylistItem item);
        /** Open the station menu for the card. */
        void onMenu(int position, StreamingPlaylistItem item);
    }

    /** Gold accent reserved for the rank eyebrow. */
    static final int GOLD = 0xFFF2C14E;
    /** The base card height in dp. */
    public static final int CARD_HEIGHT_DP = 164;

    /**
     * Parallel to items: positions[i] is the source position of items[i]. This list may be shorter
     * than items or empty.
     */
    private final List<StreamingPlaylistItem> items = new ArrayList<>();
    private final List<Integer> positions = new ArrayList<>();
    private Listener listener;

    public RadioFeaturedCarousel(Context context) {
        super(context);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Lets cards scroll through the side padding instead of being clipped at its edge.
        setClipToPadding(false);
        int pad = Design.dpi(context, 12f);
        setPadding(pad, Design.dpi(context, 6f), pad, Design.dpi(context, 10f));
        // Settles each fling on a single card centered in the strip.
        new PagerSnapHelper().attachToRecyclerView(this);
        setAdapter(new Adapter());
        setVisibility(GONE); // shown once stations are set
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Fills the carousel and toggles visibility: an empty set collapses the block entirely.
     *
     * @param stations the station rows, in display order
     * @param sourcePositions the rows' source positions (same order as {@code stations}),
     *     or null to use the display index
     */
    public void setStations(java.util.List<StreamingPlaylistItem> stations, java.util.List<Integer> sourcePositions) {
        // Both lists are copied into the fields, so later changes to the caller's lists do not
        // reach the carousel until setStations is called again.
        items.clear();
        positions.clear();
        if (stations != null) items.addAll(stations);
        if (sourcePositions != null) positions.addAll(sourcePositions);
        // Rebinds every visible card, which also picks up the new source positions.
        getAdapter().notifyDataSetChanged();
        setVisibility(items.isEmpty() ? GONE : VISIBLE);
    }

    /** The card height, grown for larger font scales. */
    static int cardHeight(Context context) {
        float scale = context.getResources().getConfiguration().fontScale;
        // Subtitle lines plus the listen control grow with larger fonts; clear them safely.
        int extra = scale > 1f ? Math.round((scale - 1f) * Design.dp(context, 120f)) : 0;
        return Design.dpi(context, CARD_HEIGHT_DP) + extra;
    }

    /** The card width: most of the strip, capped so one card never swallows a tablet viewport. */
    private int cardWidth(Context context) {
        // Before the first layout getWidth is 0, so the display width is used instead.
        int viewport = getWidth() > 0 ? getWidth() : context.getResources().getDisplayMetrics().widthPixels;
        // The width is the viewport minus 56 dp, capped at 440 dp. For example, a 360 dp viewport
        // gives 304 dp, while an 800 dp one is capped at 440 dp.
        return Math.min(viewport - Design.dpi(context, 56f), Design.dpi(context, 440f));
    }

    private final class Adapter extends RecyclerView.Adapter<Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(parent.getContext());
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Passes the display index; bind maps it to the source position.
            holder.bind(items.get(position), position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /** Builds each featured card's view hierarchy in code. */
    private final class Holder extends RecyclerView.ViewHolder {

        final android.widget.LinearLayout card;
        final RoundedImageView logo;
        final TextView rank;
        final TextView name;
        final TextView tags;
        final TextView listen;

        Holder(Context context) {
            // The card itself is the item view, and every child is added to it once per holder in
            // this constructor.
            super(new android.widget.LinearLayout(context));
            // The palette is read only here, so the primary color in the wash is fixed when the
            // holder is created; bind does not repaint it.
            DesignPalette palette = Design.palette();
            card = (android.widget.LinearLayout) itemView;
            card.setOrientation(HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            int padding = Design.dpi(context, 14f);
            card.setPadding(padding, padding, padding + Design.dpi(context, 4f), padding);
            // The gradient wash is tinted from the primary color.
            GradientDrawable wash = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{ColorUtils.blendARGB(0xFF15121A, palette.primary | 0xFF000000, 0.30f),
                            0xFF15121A, 0xFF15121A});
            wash.setCornerRadius(Design.dp(context, 22f));
            wash.setStroke(Math.max(1, Design.dpi(context, 1f)), 0x1AFFFFFF);
            card.setBackground(Design.pressable(wash, 0x29FFFFFF));
            card.setElevation(Design.dp(context, 2f));
            // Clips the logo, text and pill to the wash's 22 dp rounded outline.
            card.setClipToOutline(true);

            logo = new RoundedImageView(context);
            logo.setCornerRadius(Design.dp(context, 18f));
            logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A white panel backs transparent logos so they read on the gradient.
            logo.setBackground(Design.rounded(context, 0xFFFFFFFF, 18f));
            logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            int logoSize = Design.dpi(context, 136f);
            card.addView(logo, new android.widget.LinearLayout.LayoutParams(logoSize, logoSize));

            android.widget.LinearLayout column = new android.widget.LinearLayout(context);
            column.setOrientation(VERTICAL);
            android.widget.LinearLayout.LayoutParams columnParams =
                    new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            columnParams.setMarginStart(Design.dpi(context, 14f));
            card.addView(column, columnParams);

            // The rank row is uppercase gold text with letter spacing, preceded by a 14 dp gold
            // star when that drawable loads.
            rank = text(context, 12f, GOLD, true);
            rank.setAllCaps(true);
            rank.setLetterSpacing(0.08f);
            Drawable star = ContextCompat.getDrawable(context, R.drawable.ms_star_fill);
            if (star != null) {
                Drawable starTinted = star.mutate();
                starTinted.setTint(GOLD);
                int size = Design.dpi(context, 14f);
                // setCompoundDrawablesRelative uses the drawable's existing bounds, so without
                // setBounds the star would draw with zero size.
                starTinted.setBounds(0, 0, size, size);
                rank.setCompoundDrawablesRelative(starTinted, null, null, null);
                rank.setCompoundDrawablePadding(Design.dpi(context, 4f));
            }
            // Large fonts may shrink the label instead of clipping it mid-word.
            rank.setMaxLines(1);
            // Auto-sizes between 9 and 12 sp in 1 sp steps. Auto-sizing needs a bounded width,
            // which the MATCH_PARENT width below provides.
            androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    rank, 9, 12, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
            column.addView(rank, new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            name = text(context, 19f, 0xFFF6F3F9, true);
            name.setMaxLines(2);
            name.setPadding(0, Design.dpi(context, 4f), 0, Design.dpi(context, 2f));
            column.addView(name);

            tags = text(context, 13f, 0xFFA79FB2, false);
            tags.setMaxLines(1);
            column.addView(tags);

            // The listen pill forwards its clicks to the card, so the whole card is one target.
            listen = text(context, 14f, 0xFF15121A, true);
            listen.setText(R.string.ds_listen);
            listen.setGravity(Gravity.CENTER);
            listen.setPaddingRelative(Design.dpi(context, 10f), 0, Design.dpi(context, 14f), 0);
            listen.setBackground(Design.pill(context, 0xFFF6F3F9));
            Drawable play = ContextCompat.getDrawable(context, R.drawable.ms_play_arrow_fill);
            if (play != null) {
                Drawable playTinted = play.mutate();
                playTinted.setTint(0xFF15121A);
                int size = Design.dpi(context, 18f);
                playTinted.setBounds(0, 0, size, size);
                listen.setCompoundDrawablesRelative(playTinted, null, null, null);
                listen.setCompoundDrawablePadding(Design.dpi(context, 4f));
            }
            int listenHeight = Design.dpi(context, 34f);
            android.widget.LinearLayout.LayoutParams listenParams =
                    new android.widget.LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, listenHeight);
            listenParams.topMargin = Design.dpi(context, 10f);
            column.addView(listen, listenParams);

            // The size is computed once per holder, so a later change in strip width or font scale
            // does not resize cards that already exist.
            LayoutParams cardParams = new LayoutParams(cardWidth(context), cardHeight(context));
            cardParams.setMarginEnd(Design.dpi(context, 10f));
            card.setLayoutParams(cardParams);
        }

        void bind(StreamingPlaylistItem item, int index) {
            Context context = itemView.getContext();
            // For example, with positions [7, 3], display index 1 reports 3, while index 2 has no
            // entry and reports 2.
            int source = index < positions.size() ? positions.get(index) : index;
            // Uses the display index plus one, so the first card reads rank 1 whatever its source
            // position.
            rank.setText(context.getString(R.string.ds_featured_rank, index + 1));
            name.setText(item.getItemName());
            // Tags such as "pop,rock" become "pop · rock". Null or empty tags hide the line
            // entirely.
            String subtitle = item.getItemTags() != null ? item.getItemTags().replace(",", " · ") : "";
            tags.setText(subtitle);
            tags.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
            card.setContentDescription(item.getItemName());
            try {
                // Shows the default station thumbnail when the load fails. An exception thrown
                // while starting the request is printed instead of breaking the bind.
                Glide.with(context).load(item.getItemIcon()).error(R.drawable.default_station_thumb)
                        .centerCrop().into(logo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Listeners are replaced on every bind, so a recycled holder always reports its
            // current item and source position.
            card.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onPlay(source, item);
                }
            });
            // Forward the listen pill to the card so the whole surface is one target.
            listen.setOnClickListener(view -> card.performClick());
            card.setOnLongClickListener(view -> {
                if (listener != null) {
                    listener.onMenu(source, item);
                }
                // Consumes the long press only when a listener is set; otherwise the event stays
                // unhandled.
                return listener != null;
            });
        }
    }

    /**
     * Shared text factory that leaves the view multi-line with an end ellipsis, so a later
     * setMaxLines caps the line count and truncates with an ellipsis.
     */
    private static TextView text(Context context, float sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setTypeface(bold ? Design.bold() : Design.medium());
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setSingleLine(false);
        return view;
    }
}
