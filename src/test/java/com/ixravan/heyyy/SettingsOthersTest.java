/*
 * Covers the others tab: two link intents, account deletion and logout. Both tests need the
 * activity to finish with result code 776 and the Facebook session to be closed. Deletion also
 * needs confirming and waits on the looper, while logout finishes at once.
 */
package com.ixravan.heyyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.facebook.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.TestBackend;

/** Logout, the share, suggestion and link intents, and account deletion. */
public class SettingsOthersTest extends SignedInTest {

    @Test
    public void othersTabStartsItsIntentsAndDeleteEndsTheAccount() throws Exception {
        MainActivity.mViewPager.setCurrentItem(0, true);
        View page = MainActivity.fragmentHistory[0].getView();
        page.findViewById(R.id.settings_others_layout).performClick();
        page.findViewById(R.id.settings_others_greetings).performClick();
        // getNextStartedActivity takes the intent off the queue, so the next check sees only the
        // privacy intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        page.findViewById(R.id.settings_others_privacy).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

        page.findViewById(R.id.settings_others_delete).performClick();
        // Deletion goes ahead only after the dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete request is asynchronous, so the test waits until the activity is finishing.
        TestBackend.idleUntil(main::isFinishing);
        assertEquals(776, shadowOf(main).getResultCode());
        // The backend replacement no longer knows the user.
        assertNull(TestBackend.user("u1001"));
        assertFalse(Session.getActiveSession().isOpened());
    }

    @Test
    public void logoutClosesTheSessionAndFinishesWith776() throws Exception {
        MainActivity.mViewPager.setCurrentItem(0, true);
        View page = MainActivity.fragmentHistory[0].getView();
        page.findViewById(R.id.settings_others_layout).performClick();
        page.findViewById(R.id.settings_others_logout).performClick();
        // Logout finishes without waiting on the looper.
        assertTrue(main.isFinishing());
        assertEquals(776, shadowOf(main).getResultCode());
        assertFalse(Session.getActiveSession().isOpened());
    }
}
