package view.dragDropHelper;

/**
 * An adapter whose rows can be moved (and dismissed) by SimpleItemTouchHelperCallback.
 */
public interface ItemTouchHelperAdapter {

    /**
     * A dragged row passed over another one.
     *
     * @return true when the adapter moved the row
     */
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
