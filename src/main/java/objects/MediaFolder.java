/*
 * Holds a folder's File, an item count and a UI selection flag, and carries the file and count
 * across a Parcel. getComparator builds an ordering from sort parameters tried in the given order,
 * where the first one that tells two folders apart decides.
 */
package objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Comparator;

public class MediaFolder implements Parcelable
{
	private File file;
	private int count = 0;
	private boolean selected;

	/**
	 * Reads in the same order writeToParcel writes, file then count; selected is not parcelled, so
	 * a restored folder starts unselected.
	 */
	protected MediaFolder(Parcel in)
	{
		file = (File) in.readSerializable();
		count = in.readInt();
	}

	public static final Creator<MediaFolder> CREATOR = new Creator<MediaFolder>()
	{
		@Override
		public MediaFolder createFromParcel(Parcel in)
		{
			return new MediaFolder(in);
		}

		@Override
		public MediaFolder[] newArray(int size)
		{
			return new MediaFolder[size];
		}
	};

	public MediaFolder(File file)
	{
		this.file = file;
	}

	public MediaFolder(File file, int count)
	{
		this.file = file;
		this.count = count;
	}

	/**
	 * With no parameters, every pair compares equal and a stable sort keeps the input order.
	 */
	public static Comparator<MediaFolder> getComparator(SortParameter... sortParameters)
	{
		return new SongComparator(sortParameters);
	}

	public File toFile()
	{
		return file;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public enum SortParameter
	{
		TITLE_ASCENDING,
		NUMBER_ASCENDING
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeSerializable(file);
		dest.writeInt(count);
	}

	private static class SongComparator implements Comparator<MediaFolder>
	{
		private SortParameter[] parameters;

		private SongComparator(SortParameter[] parameters)
		{
			this.parameters = parameters;
		}

		@Override
		public int compare(MediaFolder folder1, MediaFolder folder2)
		{
			for (SortParameter parameter : parameters)
			{
				switch (parameter)
				{
					case TITLE_ASCENDING:
						// Plain String order, so it is case-sensitive: "B" sorts before "a".
						int result = folder1.file.getName().compareTo(folder2.file.getName());

						if (result != 0)
						{
							return result;
						}
						break;
					case NUMBER_ASCENDING:
						// Counts 3 and 5 give -1; equal counts fall through to the next parameter.
						if (folder1.count - folder2.count > 0)
						{
							return 1;
						}
						else if (folder1.count - folder2.count < 0)
						{
							return -1;
						}
						break;
				}
			}

			return 0;
		}
	}
}
