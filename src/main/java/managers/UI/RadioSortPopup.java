package managers.UI;

import android.content.Context;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.ArrayList;
import java.util.List;

import objects.RadioSort;

import view.custom.menu.MenuSectionType;

/**
 * The Radio sort picker, shown as a SortSheet, plus the labels for the current sort.
 */
public final class RadioSortPopup {

	/* Long labels for the sheet, short ones for the chip; both indexed by RadioSort.indexOf(). */
	private static final int[] LONG = {
			R.string.radio_sort_name,
			R.string.radio_sort_votes,
			R.string.radio_sort_popular,
			R.string.radio_sort_newest,
			R.string.radio_sort_quality,
			R.string.radio_sort_country};
	private static final int[] SHORT = {
			R.string.sort_name,
			R.string.sort_votes,
			R.string.radio_sort_chip_popular,
			R.string.radio_sort_chip_newest,
			R.string.radio_sort_chip_quality,
			R.string.radio_sort_country};

	private RadioSortPopup() {}

	/**
	 * Falls back to "name" when the local database is not yet available.
	 */
	public static String current() {
		return MusicService.localDataBase != null
				? RadioSort.canonical(MusicService.localDataBase.getString("radio_sort_by"))
				: "name";
	}

	/** The sheet's label for the current sort. For the chip there is shortLabel() instead. */
	public static String label(Context c) {
		return c.getString(LONG[RadioSort.indexOf(current())]);
	}

	/** The chip's label for the current sort. */
	public static String shortLabel(Context c) {
		return c.getString(SHORT[RadioSort.indexOf(current())]);
	}

	public static void show(final Context c) {
		List<String> labels = new ArrayList<>();
		for (int id : LONG) labels.add(c.getString(id));

		SortSheet.show(c, c.getString(R.string.radio_sort_title), labels,
				RadioSort.indexOf(current()),
				which -> apply(c, RadioSort.KEYS[which]));
	}

	private static void apply(Context c, String key) {
		// If the write fails, the method returns before any refresh, so the UI keeps showing the
		// old sort.
		try {
			MusicService.localDataBase.putString("radio_sort_by", key);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// When hosted in Main, refresh the radio lists, the toolbar label and the menu section.
		if (!(c instanceof Main)) return;
		Main m = (Main) c;
		// Each refresh is guarded on its own, so one failing view does not stop the others from
		// updating.
		try { if (m.radioPage != null) m.radioPage.refreshAllAdapters(); } catch (Exception e) { e.printStackTrace(); }
		try { if (m.toolbarHeaderView != null) m.toolbarHeaderView.updateRadioSortToolbarLabel(); } catch (Exception e) { e.printStackTrace(); }
		try { if (m.menuView != null) m.menuView.updateSection(MenuSectionType.RADIO); } catch (Exception e) { e.printStackTrace(); }
	}
}
