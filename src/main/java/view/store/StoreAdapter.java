/*
 * Builds the store screen's single RecyclerView list from a StoreCatalog. The list holds an
 * optional featured carousel, optional category chips, a grid of partner products filtered by the
 * current category, a titled block of house items, and a closing disclosure row. setCatalog and
 * setCategory rebuild the flat list of Row entries in apply, which either refreshes everything or
 * diffs rows by id. The grid reads spanSize so products take one column and every other row spans
 * the full width. Clicks and chip picks go back through Listener, and the nested FeaturedAdapter
 * reuses this adapter's bind code, colors and row width for carousel cards.
 */
package view.store;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import managers.UI.AlertHelper;
import managers.store.StoreCatalog;
import managers.store.StoreEvents;
import managers.store.StoreManifest;
import managers.store.StorePrice;

final class StoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes stored in each Row and returned by getItemViewType; onCreateViewHolder sends
     * any code it does not list to the disclosure layout, so a new type needs its own case there.
     */
    static final int TYPE_FEATURED = 1;
    static final int TYPE_CHIPS = 2;
    static final int TYPE_PRODUCT = 3;
    static final int TYPE_SECTION = 4;
    static final int TYPE_HOUSE = 5;
    static final int TYPE_DISCLOSURE = 6;

    /**
     * onCategory receives null when the All chip is picked.
     */
    interface Listener {
        void onPartner(@NonNull StoreManifest.PartnerItem item);

        void onHouse(@NonNull StoreManifest.HouseItem item);

        void onCategory(@Nullable String category);
    }

    private final Context context;
    /**
     * Primary locale read once at construction and used for every price format; a later locale
     * change does not reach this instance.
     */
    private final Locale locale;
    /**
     * Accent and its text ink are computed once here and shared by chips, prices, badges and sale
     * text.
     */
    private final int accent;
    private final int onAccent;
    private final Listener listener;
    private final FeaturedAdapter featuredAdapter;

    /**
     * Replaced as a whole by apply and never changed in place, so the previous list can still be
     * diffed against the new one.
     */
    private List<Row> rows = new ArrayList<>();
    private StoreCatalog catalog = StoreCatalog.empty();
    /**
     * Selected filter value; null means All.
     */
    @Nullable
    private String category;
    /**
     * Always at least 1 because setColumns clamps it; spanSize returns it for full-width rows.
     */
    private int columns = 2;
    /**
     * Width of the featured row in pixels; while it is still 0, featured cards size themselves
     * from the screen width.
     */
    private int rowWidth;
    /**
     * Filter list the chip group was last built for; bindChips rebuilds chips only when it
     * differs, and setCatalog clears it to force a rebuild.
     */
    @Nullable
    private List<String> chipsBoundFor;

    StoreAdapter(@NonNull Context context, @NonNull Listener listener) {
        this.context = context;
        this.listener = listener;
        this.locale = context.getResources().getConfiguration().getLocales().get(0);
        this.accent = StoreColors.accent(context);
        this.onAccent = StoreColors.onAccent(accent);
        this.featuredAdapter = new FeaturedAdapter();
        // Rows carry no stable ids; matching across a category switch is done by the DiffUtil pass
        // in apply instead.
        setHasStableIds(false);
    }

    /**
     * Values below 1 become 1, so spanSize never returns 0; no notify call is made here.
     */
    void setColumns(int columns) {
        this.columns = Math.max(1, columns);
    }

    int columns() {
        return columns;
    }

    /**
     * Non-positive or unchanged widths are ignored; otherwise every featured card is rebound so
     * FeaturedAdapter.onBindViewHolder recomputes its width.
     */
    void setRowWidth(int width) {
        if (width > 0 && width != this.rowWidth) {
            this.rowWidth = width;
            featuredAdapter.notifyDataSetChanged();
        }
    }

    @Nullable
    String category() {
        return category;
    }

    /**
     * Null becomes an empty catalog. The selected category is kept only if the new catalog still
     * offers it, otherwise it falls back to All. Clearing chipsBoundFor makes the next chip bind
     * rebuild the chips, and apply(true) reloads every row.
     */
    void setCatalog(@Nullable StoreCatalog catalog) {
        this.catalog = catalog != null ? catalog : StoreCatalog.empty();
        if (!this.catalog.offers(category)) {
            category = null;
        }
        featuredAdapter.setItems(this.catalog.featured);
        chipsBoundFor = null;
        apply(true);
    }

    /**
     * Choosing the category already shown returns early, so it causes no diff or rebind.
     */
    void setCategory(@Nullable String category) {
        if (Objects.equals(this.category, category)) {
            return;
        }
        this.category = category;
        apply(false);
    }

    /**
     * Products take one cell; every other row, and any position out of range, spans all columns.
     * Example: with 3 columns a product returns 1 and the chips row returns 3.
     */
    int spanSize(int position) {
        if (position < 0 || position >= rows.size() || rows.get(position).type != TYPE_PRODUCT) {
            return columns;
        }
        return 1;
    }

    /**
     * Builds a key from a kind label and the item id for partner and house rows; all other rows
     * and out-of-range positions give null.
     */
    @Nullable
    String keyAt(int position) {
        if (position < 0 || position >= rows.size()) {
            return null;
        }
        Row row = rows.get(position);
        if (row.partner != null) {
            return StoreEvents.key("affiliate", row.partner.id);
        }
        if (row.house != null) {
            return StoreEvents.key("house", row.house.id);
        }
        return null;
    }

    @NonNull
    FeaturedAdapter featured() {
        return featuredAdapter;
    }

    /**
     * Row order is fixed: featured, chips, products for the current category, section header with
     * house items, then disclosure.
     */
    private void apply(boolean full) {
        List<Row> next = new ArrayList<>();
        if (catalog.showsFeaturedRow()) {
            next.add(new Row(TYPE_FEATURED, null, null));
        }
        if (catalog.showsCategoryChips()) {
            next.add(new Row(TYPE_CHIPS, null, null));
        }
        for (StoreManifest.PartnerItem item : catalog.grid(category)) {
            next.add(new Row(TYPE_PRODUCT, item, null));
        }
        // The header is added only together with at least one house item, so no empty heading
        // appears.
        if (!catalog.house.isEmpty()) {
            next.add(new Row(TYPE_SECTION, null, null));
            for (StoreManifest.HouseItem item : catalog.house) {
                next.add(new Row(TYPE_HOUSE, null, item));
            }
        }
        // Tied to the catalog's full partner list, not to the filtered grid, so the row stays when
        // the current category yields no products.
        if (!catalog.partner.isEmpty()) {
            next.add(new Row(TYPE_DISCLOSURE, null, null));
        }

        // The old list is kept for the diff, and rows is swapped before dispatchUpdatesTo so the
        // binds it triggers read the new rows.
        List<Row> before = rows;
        rows = next;

        // A new catalog rebuilds the whole list; a category switch diffs the rows by id.
        if (full) {
            notifyDataSetChanged();
        } else {
            DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return before.size();
                }

                @Override
                public int getNewListSize() {
                    return next.size();
                }

                @Override
                public boolean areItemsTheSame(int oldPosition, int newPosition) {
                    // Ids join type and item id, e.g. a product with id p7 gives "3:p7", so an
                    // item kept across a filter change counts as a move rather than a removal and
                    // insert; rows without an item match on type alone.
                    return before.get(oldPosition).id().equals(next.get(newPosition).id());
                }

                @Override
                public boolean areContentsTheSame(int oldPosition, int newPosition) {
                    // Rows are matched by id only; a new catalog takes the full path above.
                    return true;
                }
            }).dispatchUpdatesTo(this);
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (type) {
            // The inner horizontal list is wired to the single shared featuredAdapter with page
            // snapping once per holder; carousel items then refresh through FeaturedAdapter's own
            // notifications.
            case TYPE_FEATURED: {
                View view = inflater.inflate(R.layout.item_store_featured_row, parent, false);
                RecyclerView rv = view.findViewById(R.id.store_featured_list);
                rv.setLayoutManager(new LinearLayoutManager(parent.getContext(), RecyclerView.HORIZONTAL, false));
                rv.setAdapter(featuredAdapter);
                new PagerSnapHelper().attachToRecyclerView(rv);
                return new Holder(view);
            }
            case TYPE_CHIPS:
                return new Holder(inflater.inflate(R.layout.item_store_chips, parent, false));
            case TYPE_PRODUCT:
                return new ItemHolder(inflater.inflate(R.layout.item_store_product, parent, false));
            case TYPE_SECTION: {
                // The header text never varies, so it is set here once and marked as an
                // accessibility heading instead of in onBindViewHolder.
                TextView label = (TextView) inflater.inflate(R.layout.item_store_section, parent, false);
                label.setText(AlertHelper.getStringByVersion(parent.getContext(), R.string.store_from_player));
                ViewCompat.setAccessibilityHeading(label, true);
                return new Holder(label);
            }
            case TYPE_HOUSE:
                return new ItemHolder(inflater.inflate(R.layout.item_store_house, parent, false));
            default:
                return new Holder(inflater.inflate(R.layout.item_store_disclosure, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Row row = rows.get(position);
        switch (row.type) {
            case TYPE_FEATURED:
                ViewCompat.setAccessibilityHeading(
                        holder.itemView.<TextView>findViewById(R.id.store_section_title), true);
                break;
            case TYPE_CHIPS:
                bindChips(holder.itemView.findViewById(R.id.store_chips));
                break;
            case TYPE_PRODUCT:
                bindPartner((ItemHolder) holder, row.partner, false);
                break;
            case TYPE_HOUSE:
                bindHouse((ItemHolder) holder, row.house);
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof ItemHolder && ((ItemHolder) holder).image != null) {
            try {
                Glide.with(context).clear(((ItemHolder) holder).image);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Rebuilds only when the filter list changed or the child count is not filters plus the All
     * chip; otherwise it just syncs checked state. Example: filters [rock, jazz] need 3 chips, so
     * a group with 3 children and the same list is reused.
     */
    private void bindChips(@NonNull ChipGroup group) {
        List<String> filters = catalog.filters();
        if (filters.equals(chipsBoundFor) && group.getChildCount() == filters.size() + 1) {
            syncChecked(group);
            return;
        }
        chipsBoundFor = new ArrayList<>(filters);
        // The listener is detached first so removing, adding and checking chips reports no
        // category change.
        group.setOnCheckedStateChangeListener(null);
        group.removeAllViews();

        // Maps each generated chip id to its category value, null for All, for the change listener
        // to resolve.
        Map<Integer, String> byId = new HashMap<>();
        byId.put(addChip(group, context.getString(R.string.store_all), null), null);
        for (String filter : filters) {
            // The special discount filter shows a localized label, while its raw value stays as
            // the chip tag and the map value.
            String label = "\0discounted".equals(filter)
                    ? context.getString(R.string.store_discounted) : filter;
            byId.put(addChip(group, label, filter), filter);
        }
        syncChecked(group);
        group.setOnCheckedStateChangeListener((g, checkedIds) -> {
            // An empty selection is ignored, so the category stays as it was.
            if (checkedIds.isEmpty()) {
                return;
            }
            // Only the first checked id is used.
            String value = byId.get(checkedIds.get(0));
            if (listener != null) {
                listener.onCategory(value);
            }
        });
    }

    // The tag is the category itself; null is the "All" chip.
    private void syncChecked(@NonNull ChipGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            Object tag = child.getTag();
            boolean on = category == null ? tag == null : category.equals(tag);
            if (child instanceof Chip && ((Chip) child).isChecked() != on) {
                ((Chip) child).setChecked(on);
            }
        }
    }

    /**
     * Creates a checkable chip tagged with its category value and colored by state: checked uses
     * the accent fill with onAccent text, unchecked uses the raised surface with primary text.
     * Returns the generated view id, which bindChips uses as the map key.
     */
    private int addChip(@NonNull ChipGroup group, @NonNull String text, @Nullable String value) {
        Chip chip = new Chip(group.getContext());
        chip.setId(View.generateViewId());
        chip.setTag(value);
        chip.setText(text);
        chip.setCheckable(true);
        chip.setCheckedIconVisible(false);
        chip.setChipStrokeWidth(0f);
        chip.setEnsureMinTouchTargetSize(true);
        ColorStateList states = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{accent, ContextCompat.getColor(context, R.color.store_surface_raised)});
        chip.setChipBackgroundColor(states);
        chip.setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{onAccent, ContextCompat.getColor(context, R.color.store_text_primary)}));
        chip.setRippleColor(ColorStateList.valueOf(
                ContextCompat.getColor(context, R.color.store_ripple)));
        group.addView(chip);
        return chip.getId();
    }

    /**
     * Shared by grid products and featured cards; prominent is true only when called from
     * FeaturedAdapter. With a sale, the price line shows both prices and the percent off through
     * StorePriceText; otherwise it shows the plain formatted price.
     */
    private void bindPartner(@NonNull ItemHolder holder, @NonNull StoreManifest.PartnerItem item,
                             boolean prominent) {
        holder.name.setText(item.name);
        holder.partner.setText(item.partnerName);
        // An empty partner name collapses its line instead of leaving a blank gap.
        holder.partner.setVisibility(item.partnerName.isEmpty() ? View.GONE : View.VISIBLE);

        String price = StorePrice.format(item, locale);
        String sale = StorePrice.formatSale(item, locale);
        if (sale == null) {
            holder.price.setText(price);
        } else {
            holder.price.setText(StorePriceText.sale(price, sale,
                    StorePrice.percentOff(item, locale), accent,
                    ContextCompat.getColor(context, R.color.store_text_secondary),
                    context.getResources().getDisplayMetrics().density));
        }
        holder.price.setTextColor(accent);
        // Without a price, grid cards keep the line's height; featured cards drop it.
        holder.price.setVisibility(price != null ? View.VISIBLE : (prominent ? View.GONE : View.INVISIBLE));
        if (holder.text != null) {
            holder.text.setText(item.text);
            holder.text.setVisibility(item.text.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (holder.badge != null) {
            holder.badge.setTextColor(accent);
        }

        // The spoken label is name and partner, followed by the price or, on sale, a phrase with
        // sale price, regular price and discount; price is reused for that phrase after its text
        // has already been set.
        String label = context.getString(R.string.store_item_cd, item.name, item.partnerName);
        if (sale != null) {
            price = context.getString(R.string.store_price_sale_cd, sale, price,
                    item.discountPercent);
        }
        holder.itemView.setContentDescription(price != null ? label + ", " + price : label);

        // Partner images are always shown square.
        holder.image.setAspect(1f);
        load(holder.image, item.image.src);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPartner(item);
            }
        });
    }

    /**
     * Aspect comes from item.image.aspect(5f); the content description uses the alt text and falls
     * back to the name when alt is empty.
     */
    private void bindHouse(@NonNull ItemHolder holder, @NonNull StoreManifest.HouseItem item) {
        holder.image.setAspect(item.image.aspect(5f));
        holder.itemView.setContentDescription(item.alt.isEmpty() ? item.name : item.alt);
        load(holder.image, item.image.src);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onHouse(item);
            }
        });
    }

    /**
     * The same placeholder color shows while loading and on error, and the image fades in over 180
     * ms; exceptions from Glide are printed and not thrown.
     */
    private void load(@NonNull StoreImageView target, @NonNull String url) {
        try {
            Glide.with(context).load(url)
                    .placeholder(new ColorDrawable(ContextCompat.getColor(context, R.color.store_placeholder)))
                    .error(new ColorDrawable(ContextCompat.getColor(context, R.color.store_placeholder)))
                    .transition(DrawableTransitionOptions.withCrossFade(180))
                    .into(target);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts dp to whole pixels with rounding, e.g. 20 dp at density 2.75 gives 55.
     */
    private int dp(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(@NonNull View v) {
            super(v);
        }
    }

    /**
     * Used by product, house and featured layouts; a view a layout lacks leaves its field null,
     * which bindPartner checks for text and badge.
     */
    static final class ItemHolder extends Holder {
        final StoreImageView image;
        final TextView name;
        final TextView partner;
        final TextView price;
        final TextView text;
        final TextView badge;

        ItemHolder(@NonNull View v) {
            super(v);
            image = v.findViewById(R.id.store_item_image);
            name = v.findViewById(R.id.store_item_name);
            partner = v.findViewById(R.id.store_item_partner);
            price = v.findViewById(R.id.store_item_price);
            text = v.findViewById(R.id.store_item_text);
            badge = v.findViewById(R.id.store_item_badge);
        }
    }

    /**
     * Inner, not static, so it reads rowWidth, locale and colors from the enclosing adapter and
     * reuses bindPartner with prominent set.
     */
    final class FeaturedAdapter extends RecyclerView.Adapter<ItemHolder> {

        private List<StoreManifest.PartnerItem> items = new ArrayList<>();

        void setItems(@NonNull List<StoreManifest.PartnerItem> items) {
            // Keeps its own copy, so later changes to the caller's list do not alter the carousel.
            this.items = new ArrayList<>(items);
            notifyDataSetChanged();
        }

        @Nullable
        String keyAt(int position) {
            if (position < 0 || position >= items.size()) {
                return null;
            }
            return StoreEvents.key("affiliate", items.get(position).id);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_store_featured, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            // Until setRowWidth reports a width, the row is taken as screen width minus 20 dp.
            // Example: rowW 1080 px at density 3 with several items gives min(round(928.8), 1320)
            // = 929 px.
            int rowW = rowWidth > 0 ? rowWidth
                    : context.getResources().getDisplayMetrics().widthPixels - dp(20);
            int width;
            if (items.size() == 1) {
                // A lone card fills the row.
                width = rowW - dp(12);
            } else {
                width = Math.min(Math.round(rowW * 0.86f), dp(440));
            }
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            // Layout params are reassigned only when the width actually changes, avoiding an extra
            // layout request on every bind.
            if (lp.width != width) {
                lp.width = width;
                holder.itemView.setLayoutParams(lp);
            }
            bindPartner(holder, items.get(position), true);
        }

        @Override
        public void onViewRecycled(@NonNull ItemHolder holder) {
            try {
                Glide.with(context).clear(holder.image);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * One entry of the flat list; apply sets partner only for products and house only for house
     * rows, and leaves both null otherwise.
     */
    private static final class Row {
        final int type;
        @Nullable
        final StoreManifest.PartnerItem partner;
        @Nullable
        final StoreManifest.HouseItem house;

        Row(int type, @Nullable StoreManifest.PartnerItem partner, @Nullable StoreManifest.HouseItem house) {
            this.type = type;
            this.partner = partner;
            this.house = house;
        }

        @NonNull
        String id() {
            if (partner != null) {
                return type + ":" + partner.id;
            }
            if (house != null) {
                return type + ":" + house.id;
            }
            return String.valueOf(type);
        }
    }
}
