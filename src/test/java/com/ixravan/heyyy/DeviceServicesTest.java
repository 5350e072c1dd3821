/*
 * Checks that starting MainActivity with a location available and a signed-in user sends both a
 * push registration token and coordinates to the test backend for seed user u1001. The test waits
 * until both values arrive, then checks the stored latitude. It also checks that the registration
 * id the app saved locally equals the token the backend received.
 */
package com.ixravan.heyyy;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ixravan.heyyy.Utils.ParametersManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.TestBackend;

/** Push registration and location: the first start of MainActivity in this JVM registers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @Test
    public void pushRegistrationAndLocationReachTheBackend() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StartTest.giveLocation();
        StartTest.signIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Both values arrive from background work, so the test waits for both instead of asserting
        // right after setup.
        TestBackend.idleUntil(() -> TestBackend.user("u1001").deviceToken != null && TestBackend.user("u1001").latitude != null);
        assertEquals(48.857, TestBackend.user("u1001").latitude, 1e-9);
        ParametersManager pManager = new ParametersManager(app);
        // The local id can be saved after the backend has it, so it gets its own wait.
        TestBackend.idleUntil(() -> !pManager.getGcmRegId().isEmpty());
        assertEquals(TestBackend.user("u1001").deviceToken, pManager.getGcmRegId());
    }
}
