package view.dragDropHelper;

/**
 * A view holder that shows when it is picked up for dragging and when it is dropped again.
 */
public interface ItemSelectorViewHolder {

    void onItemSelected();

    /**
     * The drag ended.
     *
     * @param startPos position of the row when the drag started
     * @param endPos   position of the row when it was dropped
     */
    void onItemClear(int startPos, int endPos);
}
