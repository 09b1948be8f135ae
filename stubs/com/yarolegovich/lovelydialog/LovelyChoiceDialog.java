// Stand-in for com.yarolegovich.lovelydialog.LovelyChoiceDialog of the LovelyDialog library (in the
// fork's form: setItems takes a flag), which no registry serves: a lovely dialog listing the items of
// an adapter; picking one hands its position and item to the listener. Written from the app's callers.
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class LovelyChoiceDialog extends AbsLovelyDialog<LovelyChoiceDialog> {

    public interface OnItemSelectedListener<T> {
        void onItemSelected(int position, T item);
    }

    private final ListView choicesList;

    public LovelyChoiceDialog(Context context, int theme) {
        super(context, theme);
        choicesList = new ListView(this.context);
        setContent(choicesList);
    }

    /**
     * Lists the adapter's items. A tap on one calls the listener with its position and item, and
     * then closes the dialog when dismissOnSelect is set (every caller sets it).
     */
    public <T> LovelyChoiceDialog setItems(final ArrayAdapter<T> adapter, final boolean dismissOnSelect,
                                           final OnItemSelectedListener<T> listener) {
        choicesList.setAdapter(adapter);
        choicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onItemSelected(position, adapter.getItem(position));
                }
                if (dismissOnSelect) {
                    dismiss();
                }
            }
        });
        return this;
    }
}
