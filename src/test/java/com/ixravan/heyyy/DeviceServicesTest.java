package com.ixravan.heyyy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.ixravan.heyyy.Utils.ParametersManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.TestBackend;

/** J3 push registration and J4 location: the first start of MainActivity in this JVM registers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @Test
    public void pushRegistrationAndLocationReachTheBackend() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.857);
        fix.setLongitude(2.352);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix);
        StartTest.signIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        TestBackend.idleUntil(() -> TestBackend.user("u1001").deviceToken != null && TestBackend.user("u1001").latitude != null);
        assertEquals(48.857, TestBackend.user("u1001").latitude, 1e-9);
        ParametersManager pManager = new ParametersManager(app);
        TestBackend.idleUntil(() -> !pManager.getGcmRegId().isEmpty());
        assertEquals(TestBackend.user("u1001").deviceToken, pManager.getGcmRegId());
    }
}
