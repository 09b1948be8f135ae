/*
 * Replaces a spinner's dropdown with a searchable SearchableListDialog fragment. A touch-up calls
 * show, which builds a fresh adapter from the items and the current selection and shows the dialog
 * through the activity's fragment manager. The context must therefore be an AppCompatActivity.
 * When the adapter reports a pick through onSearchableItemClicked, the spinner selects that item's
 * index, forwards the pick to the OnAdapterItemClickListener with a null adapter, and dismisses
 * the dialog.
 */
package view.custom;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;

import java.util.List;

import managers.callbacks.OnAdapterItemClickListener;

import view.adapters.list.SearchableListAdapter;

public class SearchableSpinnerDialog <T> extends AppCompatSpinner implements View.OnTouchListener, SearchableListAdapter.SearchableItemListener<T> {
    private static String TAG = SearchableSpinnerDialog.class.getName();

    private Context context;
    private List<T> items;
    private T selectedItem;
    private SearchableListAdapter<T> adapter;
    private SearchableListDialog<T> searchableListDialog;
    private OnAdapterItemClickListener onItemClickListener;
    private String hintText;

    public SearchableSpinnerDialog(Context context, List<T> items, T selectedItem, OnAdapterItemClickListener onItemClickListener) {
        super(context);
        this.context = context;
        this.items = items;
        this.selectedItem = selectedItem;
        this.onItemClickListener = onItemClickListener;
        init();
    }

    private void init(){
        Log.d(TAG, "items: "+items.size());
        setOnTouchListener(this);
        if (!TextUtils.isEmpty(hintText))
            setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new String[]{hintText}));
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Opens a dialog only when none is currently added, so repeated taps do not stack dialogs.
        // Returning true consumes every touch, so the built-in spinner popup never opens.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP && (searchableListDialog == null || !searchableListDialog.isAdded())) {
            show(null);
        }
        return true;
    }

    public void show(T selectedItem){
        try {
            // A null argument keeps the current selection.
            if (selectedItem != null && (this.selectedItem == null || !this.selectedItem.equals(selectedItem)))
                this.selectedItem = selectedItem;

            Log.d(TAG, "items: "+items.size());
            // Any dialog still showing is dismissed before a new one replaces it.
            if (searchableListDialog != null && searchableListDialog.isAdded())
                searchableListDialog.dismiss();

            adapter = new SearchableListAdapter<T>(getContext(), items, this.selectedItem, this);

            searchableListDialog = new SearchableListDialog<T>(items, adapter);
            searchableListDialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), TAG);

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSearchableItemClicked(T item, int position) {
        try {
            Log.d(TAG, "onSearchableItemClicked: "+item);
            Log.d(TAG, "onSearchableItemClicked indexOf: "+items.indexOf(item));
            // The selection index comes from the position of the item in items, not from the
            // position the adapter reported, which is the one forwarded to the listener.
            setSelection(items.indexOf(item));
            if(this.onItemClickListener != null)
                onItemClickListener.onItemClick(null, position, item);
            searchableListDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
