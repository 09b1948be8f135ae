package view.custom;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;
import java.util.List;

import managers.UI.Design;

import objects.DesignPalette;

import view.adapters.list.SearchableListAdapter;

/**
 * A dialog with a search field over a list: typing filters the adapter's rows. The adapter works
 * on its own copy of the items, so the caller's list is left as it was.
 */
public class SearchableListDialog<T> extends DialogFragment {

    private List<T> items;
    private SearchableListAdapter<T> adapter;

    /** For the fragment manager's re-creation; such a dialog has nothing to show and closes. */
    public SearchableListDialog() {
    }

    public SearchableListDialog(List<T> items, SearchableListAdapter<T> adapter) {
        this.items = items;
        this.adapter = adapter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (adapter == null) dismissAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        DesignPalette p = Design.palette();
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Design.dpi(requireContext(), 14f);
        root.setPadding(pad, pad, pad, pad);
        root.setBackground(Design.rounded(requireContext(), p.sheet, 18f));

        EditText search = new EditText(getContext());
        search.setSingleLine(true);
        search.setHint(R.string.sld_search_hint);
        search.setTextColor(p.fg);
        search.setHintTextColor(p.fg3);
        root.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        RecyclerView list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Design.dpi(requireContext(), 360f));
        listLp.topMargin = Design.dpi(requireContext(), 8f);
        root.addView(list, listLp);

        if (adapter != null) {
            final List<T> all = items != null ? items : new ArrayList<T>();
            // The adapter filters into the list it holds; giving it a copy keeps the full list
            // intact for the next query.
            adapter.updateData(new ArrayList<>(all));
            list.setAdapter(adapter);
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    adapter.getFilter(all).filter(s);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }
}
