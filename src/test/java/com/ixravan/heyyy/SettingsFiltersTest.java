/*
 * Changes the "looking for" and distance filters on page 0 and checks that they reach the backend
 * replacement. It then checks that the Near me cards reload under the new filters. The first card
 * is awaited before anything changes, so the later empty message is known to come from the reload.
 */
package com.ixravan.heyyy;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.TestBackend;

/** Changed filters are sent on leaving page 0, and the cards reload under them. */
public class SettingsFiltersTest extends SignedInTest {

    @Test
    public void leavingSettingsSendsTheFiltersAndReloadsTheCards() throws Exception {
        View nearMe = main.findViewById(R.id.heyyy_viewflipper_swipe_nearme);
        // Chloe is the top card under the starting filters.
        TestBackend.idleUntil(() -> "Chloe, 29".equals(topCard(nearMe)));
        MainActivity.mViewPager.setCurrentItem(0, true);
        View page = MainActivity.fragmentHistory[0].getView();
        // The first tap on the tab opens the filters.
        page.findViewById(R.id.settings_filters_layout).performClick();
        page.findViewById(R.id.settings_filters_looking_for_buttonBoth).performClick();
        ((SeekBar) page.findViewById(R.id.settings_filters_distance_seekBar)).setProgress(0); // 2 km
        page.findViewById(R.id.settings_filters_layout).performClick(); // the tab again: the changes stay pending
        // The right bar icon leads to the filters being sent; the looper then runs until the
        // success toast appears.
        MainActivity.tActionBar.findViewById(R.id.bar_icon_right).performClick();
        TestBackend.idleUntil(() -> main.getString(R.string.update_successful).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, TestBackend.user("u1001").profile.get("distance_filter").getAsInt());
        assertEquals("both", TestBackend.user("u1001").profile.get("interested").getAsString());
        MainActivity.mViewPager.setCurrentItem(2, true);
        // Under the new filters, the stack shows the empty message instead of a card.
        TestBackend.idleUntil(() -> main.getString(R.string.heyyy_nearme_none_1).equals(topCard(nearMe)));
    }
}
