package view.dragDropHelper;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ItemTouchHelper callback for vertical drag to reorder. Drags are started by the rows through
 * ItemTouchHelper.startDrag (see OnStartDragListener), so the helper's own long-press drag and
 * swiping are off. Moves go to the adapter, and the dragged holder is told when it is picked up
 * and dropped, with the positions where the drag started and ended.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter adapter;

    private int dragStartPosition = RecyclerView.NO_POSITION;
    private int dragEndPosition = RecyclerView.NO_POSITION;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        // Rows of another type (headers) are not drop targets.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
            return false;
        }
        boolean moved = adapter.onItemMove(from, to);
        if (moved) {
            dragEndPosition = to;
        }
        return moved;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            dragStartPosition = viewHolder.getAdapterPosition();
            dragEndPosition = dragStartPosition;
            if (viewHolder instanceof ItemSelectorViewHolder) {
                ((ItemSelectorViewHolder) viewHolder).onItemSelected();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemSelectorViewHolder) {
            ((ItemSelectorViewHolder) viewHolder).onItemClear(dragStartPosition, dragEndPosition);
        }
        dragStartPosition = RecyclerView.NO_POSITION;
        dragEndPosition = RecyclerView.NO_POSITION;
    }
}
