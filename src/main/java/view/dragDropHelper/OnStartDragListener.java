package view.dragDropHelper;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks the owner of the ItemTouchHelper to start dragging a row (the rows start drags themselves,
 * for example from a long press).
 */
public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
