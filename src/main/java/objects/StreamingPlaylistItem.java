/*
 * Holds one playlist entry (ids, names, icon and stream URLs, vote count, bit rate, raw JSON,
 * selection flag) and carries it between Android components as a Parcelable. Some setters
 * normalize input: URLs get "http:" rewritten to "https:", and a non-positive bit rate becomes 64.
 * Equality and hashing rest on the stream URL, so two items with the same URL count as one in
 * lists and sets. getComparator builds a multi-key ordering over votes and title.
 */
package objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Comparator;

import org.json.JSONObject;

public class StreamingPlaylistItem implements Parcelable {
	private String id;
	private int sessionId;
    private String itemDuration;
    private String itemIcon;
    private String itemName;
    private String itemTags;
    private String itemUrl;
    private String itemExtension;
    /**
     * Starts as "0" so the vote comparator can parse it, and getItemVotes restores "0" if it was
     * set to null.
     */
    private String itemVotes = "0";
    private JSONObject itemJson;
    private int itemBitRate;
    private boolean selected;

    public enum SortParameter {
        VOTES_ASCENDING, TITLE_ASCENDING
    }

    /**
     * Applies the sort keys in the given order and moves to the next key only on a tie. A key
     * whose values cannot be compared, such as non-numeric votes or a null name, is caught and
     * skipped, so the next key decides.
     */
    private static class SongComparator implements Comparator<StreamingPlaylistItem> {
        private SortParameter[] parameters;

        private SongComparator(SortParameter[] parameters) {
            this.parameters = parameters;
        }

        @Override
        public int compare(StreamingPlaylistItem lhs, StreamingPlaylistItem rhs) {
            int result;
            for (SortParameter optionSort : this.parameters) {
                switch (optionSort) {
                    case VOTES_ASCENDING:
                        try {
                            // Example: votes "5" against "3" give 2, so lhs sorts after rhs; "abc"
                            // throws, and the catch passes control to the next parameter.
                            if ((Integer.parseInt(lhs.getItemVotes()) - Integer.parseInt(rhs.getItemVotes())) > 0) {
                                return 1;
                            } else if ((Integer.parseInt(lhs.getItemVotes()) - Integer.parseInt(rhs.getItemVotes())) < 0) {
                                return -1;
                            }
                            break;
                        } catch (Exception e) {

                        }
                        break;
                    case TITLE_ASCENDING:
                        try {
                            // Case-sensitive String.compareTo, so "Zed" sorts before "apple".
                            result = lhs.getItemName().compareTo(rhs.getItemName());
                            if (result != 0) return result;
                            break;
                        } catch (Exception e) {

                        }
                        break;
                }
            }

            return 0;
        }
    }

    /**
     * With no arguments the array is empty and every pair compares as 0, so a stable sort keeps
     * the input order.
     */
    public static Comparator<StreamingPlaylistItem> getComparator(SortParameter... sortParameters) {
        return new SongComparator(sortParameters);
    }

	public StreamingPlaylistItem() {
		// Because id starts as an empty string, getId generates one only after setId(null) or when
		// a parcel carried a null id.
		setId("");
	}

	public String getId() {
		if(id==null) {
			// Unix time in seconds, so items given ids within the same second share one.
			id = String.valueOf(System.currentTimeMillis()/1000);
			Log.d(StreamingPlaylistItem.class.getName(),"getId from auto generated");
		}
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public String getItemIcon() {
        return itemIcon;
    }

    /**
     * A null argument makes replace throw, and the catch stores an empty string instead.
     */
    public void setItemIcon(String itemImage) {
        try {
            this.itemIcon = itemImage;
            this.itemIcon = this.itemIcon.replace("http:", "https:");
        } catch (Exception e) {
            e.printStackTrace();
            this.itemIcon = "";
        }
    }

    public String getItemDuration() {
        return itemDuration;
    }

    public void setItemDuration(String itemDuration) {
        this.itemDuration = itemDuration;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemTags() {
		return itemTags;
	}

	public void setItemTags(String itemTags) {
		this.itemTags = itemTags;
	}

	public String getItemUrl() {
        return itemUrl;
    }

    public void setItemUrl(String itemUrl) {
        // Unlike setItemIcon, a null URL here throws NullPointerException to the caller.
        this.itemUrl = itemUrl.replace("http:","https:");
    }

    public String getItemExtension() {
        return itemExtension;
    }

    public void setItemExtension(String itemExtension) {
        this.itemExtension = itemExtension;
    }

    public String getItemVotes() {
        if (itemVotes == null) {
            itemVotes = "0";
        }

        return itemVotes;
    }

    public void setItemVotes(String itemVotes) {
        this.itemVotes = itemVotes;
    }

    public int getItemBitRate() {
        return itemBitRate;
    }

    public void setItemBitRate(int itemBitRate) {
		// Example: 0 or -5 is stored as 64, while 128 is kept.
		this.itemBitRate = (itemBitRate > 0) ? itemBitRate : 64;
    }

    public JSONObject getItemJson() {
        return itemJson;
    }

    public void setItemJson(JSONObject itemJson) {
        this.itemJson = itemJson;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        boolean itemAreEqual = false;
		try {
			if (o != null) {
				// If this item's itemUrl is null, the exception is swallowed and the result stays
				// false.
				itemAreEqual = o instanceof StreamingPlaylistItem && itemUrl.equals(((StreamingPlaylistItem) o).itemUrl);
			}
		}catch (Exception e){
        }
		return itemAreEqual;
    }

	@Override
	public int hashCode() {
		try {
			return itemUrl.hashCode();
		}
		catch (Exception e){
			e.printStackTrace();
			// Items without a URL hash by id instead; String.valueOf turns a null id into "null".
			return String.valueOf(id).hashCode();
		}
	}

	@Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	// The Parcel constructor must read in exactly this order. sessionId, itemExtension,
    	// itemJson and selected are not written, so they come back as 0, null, null and false.
    	dest.writeString(id);
        dest.writeString(itemDuration);
        dest.writeString(itemIcon);
        dest.writeString(itemName);
        dest.writeString(itemTags);
        dest.writeString(itemUrl);
        dest.writeString(itemVotes);
        dest.writeInt(itemBitRate);
    }

    protected StreamingPlaylistItem(Parcel in) {
    	// Assigns fields directly and bypasses the setters, so no https rewrite or bit-rate
    	// default is reapplied.
    	id = in.readString();
        itemDuration = in.readString();
        itemIcon = in.readString();
        itemName = in.readString();
        itemTags = in.readString();
        itemUrl = in.readString();
        itemVotes = in.readString();
        itemBitRate = in.readInt();
    }

    public static final Creator<StreamingPlaylistItem> CREATOR = new Creator<StreamingPlaylistItem>() {
        @Override
        public StreamingPlaylistItem createFromParcel(Parcel source) {
			return new StreamingPlaylistItem(source);
        }

        @Override
        public StreamingPlaylistItem[] newArray(int size) {
            return new StreamingPlaylistItem[size];
        }
    };
}
