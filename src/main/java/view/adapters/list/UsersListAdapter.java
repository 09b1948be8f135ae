/*
 * Shows users as rows with a name and a circle-cropped image, and passes row clicks to a listener
 * with this adapter, the position and the User. Each position gets its own view type, so the click
 * listener set when a holder is created can keep that position for the holder's whole life.
 */
package view.adapters.list;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;

import objects.User;

import view.containers.MaterialRippleRelativeLayout;

public class UsersListAdapter extends RecyclerView.Adapter<UsersListAdapter.ViewHolder> {
    private static String TAG = UsersListAdapter.class.getName();
    private LinkedList<User> users;
    private Context context;
    private OnAdapterItemClickListener listener;

    public UsersListAdapter(Context context,
                            OnAdapterItemClickListener listener,
                            LinkedList<User> users) {
        this.context = context;
        this.users = users;
        this.listener = listener;
    }

    @Override
    public UsersListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int position) {
        // The view type equals the item position (see getItemViewType)
        View convertView =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_user_list, parent, false);
        UsersListAdapter.ViewHolder viewHolder = new UsersListAdapter.ViewHolder(convertView);

        // The listener keeps the position from creation time and looks the user up again on every
        // click, so it reports whoever is at that index in users when the click happens.
        viewHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Clicked on - " + getItem(position).getName());
                // The listener may be null; the click is then only logged.
                if (listener != null)
                    listener.onItemClick(UsersListAdapter.this, position, getItem(position));
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            holder.name.setText(getItem(position).getName());

            // Each bind starts a new Glide load into the same ImageView, which replaces any
            // earlier request on it. A failed load shows fade_on, and the image is cropped to a
            // circle.
            Glide.with(context)
                    .load(getItem(position).getImage())
                    .error(R.drawable.fade_on)
                    .transform(new CircleCrop())
                    .into(holder.image);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public User getItem(int i) {
        return users.get(i);
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position stops RecyclerView from reusing a holder made for one
        // position at another, which the position captured in onCreateViewHolder depends on.
        return position;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        MaterialRippleRelativeLayout mainLayout;
        AppCompatTextView name;
        ImageView image;

        public ViewHolder(View convertView) {
            super(convertView);
            mainLayout = (MaterialRippleRelativeLayout) convertView.findViewById(R.id.user_rl);
            name = (AppCompatTextView) convertView.findViewById(R.id.name);
            image = (ImageView) convertView.findViewById(R.id.image);
        }
    }
}
