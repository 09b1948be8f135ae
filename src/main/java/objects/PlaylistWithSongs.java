/*
 * Parcelable holder that carries a PlayList through a parcel by delegating to that class's own
 * parceling. The songs list is neither written nor read, so a rebuilt object has songs null. The
 * playlist is read with PlayList's class loader so that its CREATOR can be found.
 */
package objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;

public class PlaylistWithSongs implements Parcelable {
    public PlayList playlist;
    LinkedList<String> songs;

    protected PlaylistWithSongs(Parcel in) {
        playlist = in.readParcelable(PlayList.class.getClassLoader());
    }

    public static final Creator<PlaylistWithSongs> CREATOR = new Creator<PlaylistWithSongs>() {
        @Override
        public PlaylistWithSongs createFromParcel(Parcel in) {
            return new PlaylistWithSongs(in);
        }

        @Override
        public PlaylistWithSongs[] newArray(int size) {
            return new PlaylistWithSongs[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(playlist, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
