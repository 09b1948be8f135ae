/*
 * Builds, entirely in code, a header (accent dot, title, optional subtitle) above a horizontal
 * RecyclerView of fixed-width radio station cards. Callers attach a Listener, set the header text
 * with setTitle and push card lists through setCards. setCards compares the new list with the
 * current one to decide between replacing it and scrolling back to the start, or just rebinding in
 * place. The row hides itself whenever it holds no cards. The pulse flag, read by paintHead and by
 * each card bind, swaps the theme's primary accent for fixed teal colours.
 */
package view.custom;

import android.content.Context;
import android.graphics.Color;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import managers.UI.Design;
import managers.stream.RadioSuggestions;

import objects.DesignPalette;
import objects.StreamingPlaylistItem;

/**
 * Titled header followed by a horizontal rail of suggested radio station cards.
 */
@SuppressWarnings("WeakerAccess")
public class RadioSuggestRow extends LinearLayout {

    /**
     * Receives the station behind a card: onPlay when the card or its listen button is tapped,
     * onMenu on a long press.
     */
    public interface Listener {
        void onPlay(StreamingPlaylistItem item);
        void onMenu(StreamingPlaylistItem item);
    }

    /**
     * Width is fixed through the card's RecyclerView layout params; height is only a minimum, so
     * taller content can grow a card.
     */
    public static final int CARD_WIDTH_DP = 232;
    public static final int CARD_HEIGHT_DP = 168;

    /**
     * Card colours are fixed and do not follow the theme palette: the card surface is always INK,
     * so its text uses the ON_INK shades on light and dark themes alike. INK_LINE, INK_CHIP and
     * INK_RIPPLE are translucent white overlays.
     */
    public static final int INK = 0xFF15121A;
    public static final int ON_INK = 0xFFF6F3F9;
    public static final int ON_INK_2 = 0xFFA79FB2;
    public static final int INK_LINE = 0x1AFFFFFF;
    public static final int INK_CHIP = 0x14FFFFFF;
    /**
     * Label colour used on the teal button while pulsing.
     */
    private static final int ON_TEAL = 0xFF06201C;
    public static final int TEAL = 0xFF2DD4BF;
    /**
     * Opaque background that lift() measures text contrast against.
     */
    private static final int INK_CHIP_ON_INK = 0xFF27252C;
    public static final int INK_RIPPLE = 0x29FFFFFF;

    private final TextView title;
    private final TextView subtitle;
    private final View dot;
    private final RecyclerView rail;
    /**
     * Backing list read directly by the adapter; only setCards replaces its contents.
     */
    private final List<Card> cards = new ArrayList<>();
    /**
     * Read at paint and bind time, so a change reaches cards that are already bound only when they
     * are rebound.
     */
    private boolean pulse;

    private Listener listener;

    public RadioSuggestRow(Context context) {
        super(context);
        setOrientation(VERTICAL);

        int side = Design.dpi(context, 16);
        // Header
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(side, Design.dpi(context, 10), side,
                Design.dpi(context, 2));
        dot = new View(context);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
                Design.dpi(context, 8), Design.dpi(context, 8));
        dotParams.setMarginEnd(Design.dpi(context, 8));
        header.addView(dot, dotParams);
        LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(VERTICAL);
        // Zero width with weight 1 gives the titles whatever width the dot leaves, so long text
        // ellipsizes instead of overflowing.
        header.addView(titles, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Colour 0 is a placeholder; paintHead sets the real header colours.
        title = text(context, 17, 0, true);
        title.setMaxLines(1);
        title.setAccessibilityHeading(true);
        titles.addView(title);
        subtitle = text(context, 12, 0, false);
        subtitle.setMaxLines(1);
        titles.addView(subtitle);
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Rail
        rail = new RecyclerView(context);
        rail.setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false));
        rail.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // With padding not clipped, the first card sits at the 12dp inset but cards still scroll
        // to the very edge.
        rail.setClipToPadding(false);
        rail.setPadding(Design.dpi(context, 12), Design.dpi(context, 6),
                Design.dpi(context, 12), Design.dpi(context, 10));
        rail.setAdapter(new Adapter());
        // Rebound cards update in place without a change animation.
        if (rail.getItemAnimator() instanceof SimpleItemAnimator)
            ((SimpleItemAnimator) rail.getItemAnimator())
                    .setSupportsChangeAnimations(false);
        addView(rail, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Stays hidden until setCards supplies at least one card.
        setVisibility(GONE);
        // Runs last because it needs dot, title and subtitle to exist.
        paintHead();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Switches the header and accents to the teal pulse colours. */
    public void setPulse(boolean pulse) {
        this.pulse = pulse;
        // Only the header is repainted here; cards keep their old accent until refresh or setCards
        // rebinds them.
        paintHead();
    }

    public void setTitle(CharSequence rowTitle, CharSequence rowSubtitle) {
        title.setText(rowTitle);
        subtitle.setText(rowSubtitle);
        // A null or empty subtitle collapses, leaving the title alone beside the dot.
        subtitle.setVisibility(TextUtils.isEmpty(rowSubtitle) ? GONE : VISIBLE);
    }

    /**
     * A null list counts as empty. Different content replaces the list and scrolls to the first
     * card. Matching non-empty content rebinds every position without moving the scroll: for
     * example, the same three stations give notifyItemRangeChanged(0, 3). In that case the old
     * Card objects stay in the list, so binding reads them rather than nextCards.
     */
    public void setCards(List<Card> nextCards) {
        if (nextCards == null) nextCards = new ArrayList<>();
        boolean sameElements = same(cards, nextCards);
        if (!sameElements) {
            cards.clear();
            cards.addAll(nextCards);
            // Contents differ, so every position is reset rather than diffed.
            rail.getAdapter().notifyDataSetChanged();
            // New content starts from the first card.
            rail.scrollToPosition(0);
        } else if (!cards.isEmpty()) {
            rail.getAdapter().notifyItemRangeChanged(0, cards.size());
        }
        // An empty list hides the whole row, header included.
        setVisibility(cards.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * Compares position by position on stream URL, icon and reason list only. [A, B] against [B,
     * A] counts as different, while a change limited to name or tags counts as the same. Reasons
     * are never null, because the Card constructor substitutes an empty list.
     */
    private static boolean same(List<Card> left, List<Card> right) {
        if (left.size() != right.size()) return false;
        for (int i = 0; i < left.size(); i++) {
            Card a = left.get(i);
            Card b = right.get(i);
            if (!TextUtils.equals(a.item.getItemUrl(), b.item.getItemUrl())
                    || !TextUtils.equals(a.item.getItemIcon(),
                    b.item.getItemIcon())
                    || !a.reasons.equals(b.reasons)) return false;
        }
        return true;
    }

    public boolean hasCards() {
        return !cards.isEmpty();
    }

    /** Repaints the header and rebinds all cards. */
    public void refresh() {
        paintHead();
        rail.getRecycledViewPool().clear();
        rail.setAdapter(rail.getAdapter());
    }

    private int accent() {
        return pulse ? TEAL : Design.palette().primary;
    }

    private int onAccent() {
        return pulse ? ON_TEAL : Design.palette().onPrimary;
    }

    private void paintHead() {
        DesignPalette palette = Design.palette();
        title.setTextColor(palette.fg);
        // A darker teal keeps the pulsing subtitle readable on light themes.
        subtitle.setTextColor(pulse ? (Design.isDark() ? TEAL : 0xFF115E59) : palette.fg2);
        dot.setBackground(Design.pill(getContext(), accent()));
    }

    /**
     * Returns a lighter version of color that has at least 4.5:1 contrast against INK_CHIP_ON_INK,
     * for readable accent text on the dark card.
     */
    static int lift(int color) {
        // Work from opaque colours; a translucent input must not accumulate
        // alpha while the blend approaches white.
        int base = 0xFF000000 | color;
        int contrastBase = 0xFF000000 | INK_CHIP_ON_INK;
        // Blends toward white in 5% steps and returns the first blend that passes the contrast
        // test. Accumulated float error can end the loop just short of 1, which is why white is
        // the final fallback. For example, 0x802DD4BF is first forced to 0xFF2DD4BF, then
        // lightened step by step until it passes.
        for (float step = 0; step <= 1f; step += 0.05f) {
            int candidate = ColorUtils.blendARGB(base, Color.WHITE, step);
            if (ColorUtils.calculateContrast(candidate, contrastBase)
                    >= 4.5) return candidate;
        }
        return Color.WHITE;
    }

    /**
     * Has a single view type; the item count follows the cards list directly.
     */
    private final class Adapter extends RecyclerView.Adapter<Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(parent.getContext());
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            holder.bind(cards.get(position));
        }

        @Override
        public int getItemCount() {
            return cards.size();
        }
    }

    /**
     * Builds one card's view tree once; bind refills the same views on each reuse.
     */
    private final class Holder extends RecyclerView.ViewHolder {
        final LinearLayout card;
        final RoundedImageView logo;
        final TextView name;
        final TextView meta;
        final LinearLayout chips;
        final TextView listen;
        Drawable play;

        Holder(Context context) {
            super(new LinearLayout(context));
            Design.palette();
            card = (LinearLayout) itemView;
            card.setOrientation(VERTICAL);
            int pad = Design.dpi(context, 12);
            card.setPadding(pad, pad, pad, pad);
            GradientDrawable surface = new GradientDrawable();
            surface.setColor(INK);
            surface.setCornerRadius(Design.dp(context, 18));
            // Math.max keeps the border at least one pixel wide on low-density screens, where 1dp
            // would round to 0.
            surface.setStroke(Math.max(1, Design.dpi(context, 1)), INK_LINE);
            card.setBackground(Design.pressable(surface, INK_RIPPLE));
            card.setElevation(Design.dp(context, 2));
            card.setClipToOutline(true);

            LinearLayout top = new LinearLayout(context);
            top.setOrientation(HORIZONTAL);
            top.setGravity(Gravity.CENTER_VERTICAL);
            logo = new RoundedImageView(context);
            logo.setCornerRadius(Design.dp(context, 12));
            logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A white rounded backing sits behind the logo image.
            logo.setBackground(Design.rounded(context, Color.WHITE, 12));
            logo.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            int logoSize = Design.dpi(context, 60);
            top.addView(logo, new LinearLayout.LayoutParams(logoSize,
                    logoSize));
            LinearLayout labels = new LinearLayout(context);
            labels.setOrientation(VERTICAL);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            labelParams.setMarginStart(Design.dpi(context, 10));
            top.addView(labels, labelParams);
            name = text(context, 16, ON_INK, true);
            name.setMaxLines(2);
            labels.addView(name);
            meta = text(context, 12, ON_INK_2, false);
            meta.setMaxLines(1);
            labels.addView(meta);
            card.addView(top, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            chips = new LinearLayout(context);
            chips.setOrientation(HORIZONTAL);
            LinearLayout.LayoutParams chipRow = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            chipRow.topMargin = Design.dpi(context, 8);
            card.addView(chips, chipRow);

            // INK is a placeholder; bind sets the real label and icon colours.
            listen = text(context, 14, INK, true);
            listen.setGravity(Gravity.CENTER);
            listen.setPaddingRelative(Design.dpi(context, 10), 0,
                    Design.dpi(context, 14), 0);
            play = ContextCompat.getDrawable(context,
                    R.drawable.ms_play_arrow_fill);
            if (play != null) {
                // mutate() gives this holder its own drawable state, so tinting in bind does not
                // recolour play icons in other cards that share the resource.
                play = play.mutate();
                int symbol = Design.dpi(context, 18);
                // Bounds must be set explicitly, because the relative compound-drawable setter
                // uses the drawable's existing bounds.
                play.setBounds(0, 0, symbol, symbol);
                listen.setCompoundDrawablesRelative(play, null, null, null);
                listen.setCompoundDrawablePadding(Design.dpi(context, 4));
            }
            LinearLayout.LayoutParams listenParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Design.dpi(context, 34));
            listenParams.topMargin = Design.dpi(context, 10);
            card.addView(listen, listenParams);
            // Hidden from accessibility because the card's content description and click action
            // already cover it.
            listen.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            card.setMinimumHeight(Design.dpi(context, CARD_HEIGHT_DP));
            RecyclerView.LayoutParams cardParams = new RecyclerView.LayoutParams(
                    Design.dpi(context, CARD_WIDTH_DP),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            cardParams.setMarginEnd(Design.dpi(context, 10));
            card.setLayoutParams(cardParams);
        }

        /**
         * Fills a reused card from a Card. The meta line joins the country name and tags:
         * countrycode "DE" with tags "jazz,blues" gives the name RadioSuggestions.countryName
         * returns, followed by " · jazz · blues". With neither country nor tags, the meta line is
         * hidden.
         */
        void bind(Card item) {
            Context context = itemView.getContext();
            StreamingPlaylistItem station = item.item;
            name.setText(station.getItemName());
            String country = null;
            // If the country lookup throws, country keeps the raw code read from the JSON; if
            // reading the JSON throws, country stays null.
            try {
                if (station.getItemJson() != null)
                    country = station.getItemJson().optString("countrycode", "");
                if (!TextUtils.isEmpty(country))
                    country = RadioSuggestions.countryName(country);
            } catch (Exception ignored) {
            }
            String tags = station.getItemTags() != null
                    ? station.getItemTags().replace(",", " · ") : "";
            String details = TextUtils.isEmpty(country) ? tags
                    : TextUtils.isEmpty(tags) ? country : country + " · " + tags;
            meta.setText(details);
            meta.setVisibility(TextUtils.isEmpty(details) ? GONE : VISIBLE);

            // Chips from the previous bind of this reused view are removed first.
            chips.removeAllViews();
            int index = 0;
            for (String reason : item.reasons) {
                // Makes at most two chips, and stops at the first empty reason: ["", "Jazz"]
                // produces no chips at all.
                if (TextUtils.isEmpty(reason) || index >= 2) break;
                TextView chip = text(context, 12,
                        index == 0 ? lift(accent()) : ON_INK_2, true);
                chip.setSingleLine(true);
                chip.setGravity(Gravity.CENTER_VERTICAL);
                chip.setPadding(Design.dpi(context, 9), 0,
                        Design.dpi(context, 9), 0);
                chip.setBackground(Design.pill(context, INK_CHIP));
                chip.setText(reason);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                Design.dpi(context, 24));
                // The second chip gets its gap here and takes the remaining width below.
                if (index > 0) params.setMarginStart(Design.dpi(context, 6));
                if (index > 0) {
                    // The second chip fills the remaining width.
                    params.width = 0;
                    params.weight = 1;
                } else {
                    // Capping the first chip at 168dp leaves room for the second chip beside it.
                    chip.setMaxWidth(Design.dpi(context, 168));
                }
                chips.addView(chip, params);
                index++;
            }

            // On-air status comes from RadioStationView.isOnAir and picks both the label text and
            // the button colours.
            boolean onAir = RadioStationView.isOnAir(station);
            listen.setText(onAir ? R.string.suggest_on_air : R.string.ds_listen);
            // Off-air stations get a light button.
            int background = onAir ? accent() : ON_INK;
            int labelColor = onAir ? onAccent() : INK;
            GradientDrawable button = Design.pill(context, background);
            // An on-air accent with contrast under 2:1 against the INK card would blend into it,
            // so the button gets a lifted border to keep its edge visible.
            if (onAir && ColorUtils.calculateContrast(0xFF000000 | background,
                    INK) < 2.0)
                button.setStroke(Math.max(1, Design.dpi(context, 1)),
                        lift(background));
            listen.setBackground(button);
            listen.setTextColor(labelColor);
            // Tints the play icon to match the label colour.
            if (play != null) play.setTint(labelColor);

            // Spoken label: the name followed by every reason, including any beyond the two shown
            // as chips. For example "Radio X, Jazz, Nearby".
            card.setContentDescription(station.getItemName()
                    + (item.reasons.isEmpty() ? "" : ", "
                    + TextUtils.join(", ", item.reasons)));
            try {
                // On a failed load or a missing icon, the default station thumbnail is shown;
                // exceptions thrown while starting the load are only printed.
                Glide.with(context).load(station.getItemIcon())
                        .placeholder(R.drawable.default_station_thumb)
                        .error(R.drawable.default_station_thumb)
                        .centerCrop()
                        .into(logo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Listeners are reassigned on every bind to capture this station, and the field
            // listener is read at click time, so setListener also works after binding.
            card.setOnClickListener(v -> {
                if (listener != null) listener.onPlay(station);
            });
            // Routes the button through the card's click handler, so both paths call onPlay.
            listen.setOnClickListener(v -> card.performClick());
            card.setOnLongClickListener(v -> {
                if (listener != null) listener.onMenu(station);
                // Without a listener the long press is not consumed.
                return listener != null;
            });
        }
    }

    /**
     * Pairs a station with its reason labels. The given list is stored as is, and null becomes an
     * empty list, so same() and bind can use it without null checks.
     */
    public static final class Card {
        public final StreamingPlaylistItem item;
        public final List<String> reasons;

        public Card(StreamingPlaylistItem item, List<String> reasons) {
            this.item = item;
            this.reasons = reasons != null ? reasons : new ArrayList<>();
        }
    }

    /**
     * Shared text factory: size in sp, theme bold or medium typeface, and end ellipsis so maxLines
     * cuts text with "…".
     */
    private static TextView text(Context context, float sp, int color,
                                 boolean bold) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setTypeface(bold ? Design.bold() : Design.medium());
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }
}
