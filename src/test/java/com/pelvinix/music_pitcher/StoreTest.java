/*
 * Walks the store flow from the side menu: open it, expand More, wait for the Store entry, tap it,
 * then build the activity the tap started and compare what it shows with the manifest fetched from
 * StoreAvailability.manifestUrl(). The expected names come from that fetched manifest rather than
 * from fixed strings, so the test holds for whatever items it lists. itemNames walks a view tree
 * and gathers the texts of the visible item-name views.
 */
package com.pelvinix.music_pitcher;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import managers.store.StoreAvailability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store job from the start: the side menu's More section offers the Store once the store backend
 * stand-in (assets.example) confirms it; a tap opens the store screen, which lists the items of the
 * store manifest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class StoreTest {

    @Test
    public void menuStoreListsTheManifestItems() throws Exception {
        Host.putSong("morning_light.wav", "Morning Light", "Anna Vale", "Sunrise", 5);
        Main main = AppDriver.startMain();
        View root = main.getWindow().getDecorView();

        main.findViewById(R.id.more_button).performClick();
        // The menu has to be open before its More section can be tapped, so pending work is
        // settled first.
        AppDriver.settle(root);
        AppDriver.tapText(main.menuView, "More");
        // The Store entry shows only once availability is confirmed, so the test polls for it
        // rather than tapping at once.
        AppDriver.waitUntil(root, 10000, "the Store entry", () -> AppDriver.findText(main.menuView, "Store") != null);
        AppDriver.tapText(main.menuView, "Store");

        // Robolectric records the started intent instead of launching it, so the test builds the
        // named activity class from that intent and runs it through setup so that its views exist.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull("a store screen is started", started);
        @SuppressWarnings("unchecked")
        Activity store = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started).setup().get();
        View screen = store.getWindow().getDecorView();
        ViewGroup list = store.findViewById(R.id.store_list);
        // Items fill in after the screen is set up, so the test waits until the list shows at
        // least one name.
        AppDriver.waitUntil(screen, 10000, "the store items", () -> !itemNames(list).isEmpty());

        JSONObject manifest = new JSONObject(AppDriver.get(StoreAvailability.manifestUrl()));
        List<String> offered = new ArrayList<>();
        List<String> featured = new ArrayList<>();
        // Names are gathered from the partner array and then the house array. A missing array
        // gives null from optJSONArray and is skipped. Items with featured true are also kept, in
        // that same order.
        for (String kind : new String[]{"partner", "house"}) {
            JSONArray items = manifest.optJSONArray(kind);
            for (int i = 0; items != null && i < items.length(); i++) {
                offered.add(items.getJSONObject(i).getString("name"));
                if (items.getJSONObject(i).optBoolean("featured")) featured.add(items.getJSONObject(i).getString("name"));
            }
        }
        // The featured row must show exactly the featured items, in order. The main list only has
        // to be non-empty, with every name it shows found among the offered items.
        assertEquals(featured, itemNames(store.findViewById(R.id.store_featured_list)));
        List<String> shown = itemNames(list);
        assertFalse(shown.isEmpty());
        for (String name : shown) assertTrue(name + " is a manifest item", offered.contains(name));
        assertEquals("Store", ((TextView) store.findViewById(R.id.store_title)).getText().toString());
    }

    /** The item names the store list shows, featured row included. */
    private static List<String> itemNames(View v) {
        List<String> names = new ArrayList<>();
        collect(v, names);
        return names;
    }

    private static void collect(View v, List<String> names) {
        // isShown is false for a view under a hidden ancestor as well, so items in a hidden
        // container are not counted.
        if (!v.isShown()) return;
        if (v.getId() == R.id.store_item_name) names.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), names);
        }
    }
}
