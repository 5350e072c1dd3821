/*
 * Starts MainActivity with a stored user id and token but an API address where nothing listens, so
 * only the page bars are tested, not data. It checks the start page's bar title. It then switches
 * to pages 3, 0 and 1 in that order and checks that each installs its own title.
 */
package com.ixravan.heyyy;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.ixravan.heyyy.Utils.ParametersManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String barTitle() {
        return ((TextView) MainActivity.tActionBar.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void startsOnHeyyyAndEachPageInstallsItsBar() {
        System.setProperty("heyyy.api_url", "http://127.0.0.1:9/");
        // What the launcher stores on sign-in; nothing listens on port 9, so requests fail.
        ParametersManager pManager = new ParametersManager(RuntimeEnvironment.getApplication());
        pManager.setUserId("me");
        pManager.setToken("token");
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("Heyyy", barTitle());
        // Indexed by pager position: page 0 is Settings, page 1 has an empty title, page 2 is the
        // start page and page 3 is Matches.
        String[] titles = {"Settings", "", "Heyyy", "Matches"};
        for (int page : new int[]{3, 0, 1}) {
            MainActivity.mViewPager.setCurrentItem(page, false);
            // Idling runs the work the page change posted before the title is read.
            ShadowLooper.idleMainLooper();
            assertEquals(titles[page], barTitle());
        }
    }
}
