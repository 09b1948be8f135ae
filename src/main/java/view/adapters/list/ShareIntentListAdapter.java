/*
 * Lists resolved share targets, showing each target app's label and icon, loaded through the
 * PackageManager, in a row inflated from the given layout. Rows are filled only when the context
 * is the Main activity.
 */
package view.adapters.list;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.R;

import java.util.LinkedList;

public class ShareIntentListAdapter extends ArrayAdapter<ResolveInfo> {

    int layoutId;
    LinkedList<ResolveInfo> items;
    boolean[] arrows;
    private Context context;

    public ShareIntentListAdapter(Context context, int layoutResourceId, LinkedList<ResolveInfo> items) {
        super(context, layoutResourceId, items);

        this.context = context;
        this.items = items;
        this.layoutId = layoutResourceId;
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {

        // With any other context, the view passed in is returned untouched. With Main, a new row
        // is inflated on every call and the recycled view is ignored.
        if (context instanceof Main) {
            v = ((Main) context).getLayoutInflater().inflate(layoutId, null);

            AppCompatTextView title = (AppCompatTextView) v.findViewById(R.id.shareTitle);
            title.setText(items.get(pos).activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());

            ImageView icon = (ImageView) v.findViewById(R.id.shareView);
            icon.setImageDrawable(items.get(pos).activityInfo.applicationInfo.loadIcon(context.getPackageManager()));
        }

        return v;
    }

}
