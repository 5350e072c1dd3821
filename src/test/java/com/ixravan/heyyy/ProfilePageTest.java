package com.ixravan.heyyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;

import backend.TestBackend;

/** J9: the own profile on page 1. */
public class ProfilePageTest extends SignedInTest {

    @Test
    public void ownProfileShowsDetailsEventsAndName() throws Exception {
        MainActivity.mViewPager.setCurrentItem(1, true);
        View page = MainActivity.fragmentHistory[1].getView();
        TextView events = (TextView) page.findViewById(R.id.profilehelpers_events_tv);
        TestBackend.idleUntil(() -> events.getText().toString().split(", ").length == 2);
        assertTrue(events.getText().toString().contains("Rooftop party") && events.getText().toString().contains("Jazz night"));
        assertEquals("Alex", ((TextView) MainActivity.tActionBar.findViewById(R.id.title)).getText().toString());
        assertTrue(texts(page, new ArrayList<>()).containsAll(java.util.Arrays.asList("Paris", "Sorbonne", "Computer science", "English, French")));
        assertEquals(1, ((android.view.ViewGroup) page.findViewById(R.id.profilehelpers_photos_progress)).getChildCount());
    }
}
