/*
 * Checks sign-in, back navigation and a start without any location provider against the backend
 * replacement. Each test gets the Paris fix first. signIn runs LoginActivity until it starts
 * something or shows a toast, and returns the started intent. SignedInTest reuses it together with
 * giveLocation. The unknown-user test swaps the Facebook token and puts it back in a finally
 * block, so later tests still sign in as Alex.
 */
package com.ixravan.heyyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.ixravan.heyyy.Utils.ParametersManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.TestBackend;

/** Sign-in, navigation and the start without a location provider, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // Once per class, before the location is given and sign-in runs.
        TestBackend.start();
    }

    /** The device's last known fix, which LocationHelpers sends before the cards are fetched. */
    @Before
    public void deviceHasAFix() {
        // Runs before each test, so a test that disables the providers starts from an enabled GPS
        // fix.
        giveLocation();
    }

    /**
     * Enables GPS and reports a fix in Paris with 10 m accuracy.
     */
    static void giveLocation() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.857);
        fix.setLongitude(2.352);
        fix.setAccuracy(10);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix);
    }

    /**
     * Waits until LoginActivity either starts an activity or shows a toast. It returns null when
     * nothing was started, which is the error case.
     */
    static Intent signIn() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestBackend.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0);
        // Returns the started intent, or null when only the toast appeared.
        return shadowOf(login).getNextStartedActivityForResult() == null ? null : shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void signInRegistersThenStartsMainActivity() throws Exception {
        Intent started = signIn();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        ParametersManager pManager = new ParametersManager(RuntimeEnvironment.getApplication());
        // Sign-in stores the backend's user id and token in ParametersManager.
        assertEquals("u1001", pManager.getUserId());
        assertEquals(TestBackend.user("u1001").token, pManager.getToken());
    }

    @Test
    public void unknownFacebookUserGetsTheErrorAndNoMainActivity() throws Exception {
        // An unknown token makes the backend reject the sign-in.
        System.setProperty("facebook.access_token", "nobody");
        try {
            assertNull(signIn());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_occured_try_again), ShadowToast.getTextOfLatestToast());
        } finally {
            System.setProperty("facebook.access_token", "alex-token");
        }
    }

    @Test
    public void backMovesTowardHeyyyThenExitsOnTheSecondPress() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.mViewPager.setCurrentItem(3, true); // a swipe to Matches
        // Back from Matches goes to page 2.
        main.onBackPressed();
        assertEquals(2, MainActivity.mViewPager.getCurrentItem());
        MainActivity.mViewPager.setCurrentItem(0, true);
        // Back from page 0 goes to page 1.
        main.onBackPressed();
        assertEquals(1, MainActivity.mViewPager.getCurrentItem());
        main.onBackPressed();
        main.onBackPressed();
        // Two more presses end with the press-again toast while the activity stays open.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.press_again_to_finish), ShadowToast.getTextOfLatestToast());
        assertTrue(!main.isFinishing());
        // The next press finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void noLocationProviderShowsTheDialog() throws Exception {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Disables every provider, including the GPS enabled before the test.
        for (String provider : locationManager.getAllProviders()) shadowOf(locationManager).setProviderEnabled(provider, false);
        signIn();
        TestBackend.user("u1001").latitude = 48.857; // a position sent earlier, so the cards load
        TestBackend.user("u1001").longitude = 2.352;
        Robolectric.buildActivity(MainActivity.class).setup();
        // With no provider left, MainActivity shows a dialog that is still on screen.
        assertTrue(null != ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
