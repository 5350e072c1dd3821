/*
 * Waits until each of the two card tabs shows a known candidate. The texts shown on the near-me
 * tab are collected before switching to the Facebook tab. The Facebook tab must also show the
 * heyyy_fb_none_1 string, and no text on either tab may start with any of the four names the
 * filters should exclude.
 */
package com.ixravan.heyyy;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.TestBackend;

/** The Heyyy page's two tabs of cards. */
public class HeyyyCardsTest extends SignedInTest {

    /** Each tab shows the candidates the filters allow, Facebook ones sharing an event. */
    @Test
    public void tabsShowTheCandidatesTheFiltersAllow() throws Exception {
        View nearMe = main.findViewById(R.id.heyyy_viewflipper_swipe_nearme);
        // Cards load in the background, so a card known to pass the filters marks the tab as
        // filled.
        TestBackend.idleUntil(() -> texts(nearMe, new ArrayList<>()).contains("Chloe, 29"));
        List<String> nearMeShown = texts(nearMe, new ArrayList<>());
        main.findViewById(R.id.heyyy_tabs_facebook_tv).performClick();
        View facebook = main.findViewById(R.id.heyyy_viewflipper_swipe_fb);
        TestBackend.idleUntil(() -> texts(facebook, new ArrayList<>()).contains("Marie, 25"));
        List<String> shown = texts(facebook, new ArrayList<>());
        assertEquals(true, shown.contains(RuntimeEnvironment.getApplication().getString(R.string.heyyy_fb_none_1)));
        // The near-me texts are merged in so that one loop checks both tabs for the excluded
        // names.
        shown.addAll(nearMeShown);
        for (String name : new String[]{"Lea", "Sophie", "Tom", "Emma"}) {
            for (String t : shown) assertEquals(false, t.startsWith(name));
        }
    }
}
