/*
 * Checks the own profile on page 1 and its photo slideshow, then a second sign-in in the same
 * process. A class-level setup gives Alex a second photo, and beforeMain makes MainActivity start
 * on page 1. The test reads the events, details, name and photo progress, then drags the flipper.
 * Finally it switches the Facebook token and builds a new MainActivity, checking that the static
 * profile state now shows the other user.
 */
package com.ixravan.heyyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixravan.heyyy.Fragments.Profile;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import backend.TestBackend;

/** The own profile on page 1 and its photo slideshow, and the next user's own profile. */
public class ProfilePageTest extends SignedInTest {

    /**
     * Runs once before any test of the class, as Alex, and posts a form-encoded JSON array of the
     * two image ids so the slideshow has two photos.
     */
    @BeforeClass
    public static void secondPhoto() {
        TestBackend.call("alex-token", "POST", "profiles/images", "images_id=%5B%22p1001a%22%2C%22p1001b%22%5D");
    }

    @Override
    protected void beforeMain() {
        // Runs after sign-in but before MainActivity is built, so the static start page is already
        // set when the activity reads it.
        MainActivity.currentFragment = 1; // the app opens again on the page it was left on
    }

    @Test
    public void ownProfileShowsDetailsEventsNameAndSwipesItsPhotos() throws Exception {
        MainActivity.mViewPager.setCurrentItem(1, false);
        View page = MainActivity.fragmentHistory[1].getView();
        TextView events = (TextView) page.findViewById(R.id.profilehelpers_events_tv);
        // Events arrive asynchronously; splitting on ", " counts the two expected names.
        TestBackend.idleUntil(() -> events.getText().toString().split(", ").length == 2);
        assertTrue(events.getText().toString().contains("Rooftop party") && events.getText().toString().contains("Jazz night"));
        assertEquals(View.VISIBLE, Profile.profileEdit.getVisibility()); // hidden while loading only
        assertEquals("Alex", ((TextView) MainActivity.tActionBar.findViewById(R.id.title)).getText().toString());
        assertTrue(texts(page, new ArrayList<>()).containsAll(java.util.Arrays.asList("Paris", "Sorbonne", "Computer science", "English, French")));
        // One progress mark per photo, matching the two posted image ids.
        assertEquals(2, ((android.view.ViewGroup) page.findViewById(R.id.profilehelpers_photos_progress)).getChildCount());

        ViewFlipper photos = (ViewFlipper) page.findViewById(R.id.profilehelpers_photos_viewflipper);
        // A leftward drag from 80% to 20% of the width at mid-height advances the flipper by one
        // photo.
        drag(photos, photos.getWidth() * .8f, photos.getHeight() / 2f, photos.getWidth() * .2f, photos.getHeight() / 2f);
        assertEquals(1, photos.getDisplayedChild());
        // The pager stays on page 1, so the drag went to the flipper and not to the pages.
        assertEquals(1, MainActivity.mViewPager.getCurrentItem());

        System.setProperty("facebook.access_token", "marie-token"); // another user signs in while the app lives on
        StartTest.signIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The static helper still holds Alex's profile at first, so the test waits until the name
        // becomes Marie.
        TestBackend.idleUntil(() -> Profile.profileHelpers.profile != null && "Marie".equals(Profile.profileHelpers.profile.name));
        assertEquals("Marie", ((TextView) MainActivity.tActionBar.findViewById(R.id.title)).getText().toString());
    }
}
