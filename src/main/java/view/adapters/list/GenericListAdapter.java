/*
 * Song list adapter for lists that mix several kinds of results. It reuses the base adapter's rows
 * and replaces only the row tap. The tap reports the position and the fragment type given at
 * construction instead of the song, while long presses still go through the base adapter.
 */
package view.adapters.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;

/*
Song list for a list that mixes several kinds of results (search).
A row tap reports the adapter's fragment type (Constants.TYPE_FRAGMENT value) as the item, so the
listener knows which kind of list was tapped and reads the row from its own list by position;
a long press reports the song as usual.
 */
public class GenericListAdapter extends AdvancedArrayAdapter {

    private final int typeFragment;

    public GenericListAdapter(Context context, OnAdapterItemClickListener listener, int layoutResourceId, LinkedList<String> songIds, int typeFragment) {
        super(context, listener, layoutResourceId, songIds);
        this.typeFragment = typeFragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        // setOnClickListener replaces any click listener the base adapter set on this view, so
        // only this handler runs on a tap.
        holder.songMainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int p = itemPosition(holder);
                // A holder that is no longer bound to a row (for example mid-removal) has no
                // position and reports nothing.
                if (p == RecyclerView.NO_POSITION) return;
                // When the base adapter's acceptRowClick rejects the position, the tap is dropped
                // before reaching the listener.
                if (!acceptRowClick(p)) return;

                if (listener != null) {
                    // The third argument is the fragment type, not the song; the listener reads
                    // the row itself by p.
                    listener.onItemClick(GenericListAdapter.this, p, typeFragment);
                }
            }
        });
        return holder;
    }
}
