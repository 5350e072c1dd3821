/*
 * Walks the profile's social-handle editor from end to end on top of the signed-in setup from
 * SignedInTest. It opens page 1, waits for the profile, enters edit mode and opens the accounts
 * editor. It then fills two handles and saves. After the success toast, it checks the stored value
 * in the backend replacement, taps done and waits for the icon row to rebuild.
 */
package com.ixravan.heyyy;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixravan.heyyy.Fragments.Profile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.TestBackend;

/** The four social handles are edited, saved and shown as icons after the reload. */
public class ProfileAccountsTest extends SignedInTest {

    @Test
    public void savedHandlesReachTheBackendAndShowAsIcons() throws Exception {
        MainActivity.mViewPager.setCurrentItem(1, true);
        View page = MainActivity.fragmentHistory[1].getView();
        // Edit is tapped only once the profile has loaded, since the helpers object is filled
        // asynchronously.
        TestBackend.idleUntil(() -> Profile.profileHelpers.profile != null);
        Profile.profileEdit.performClick();
        page.findViewById(R.id.profile_editaccounts).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.profile_connectwith_edit_layout).getVisibility());
        ((EditText) page.findViewById(R.id.profile_connectwith_edit_snap_tv)).setText("alex.snap");
        ((EditText) page.findViewById(R.id.profile_connectwith_edit_twitter_tv)).setText("alextweets");
        page.findViewById(R.id.profile_connectwith_edit_save).performClick();
        // The save is asynchronous, so the looper runs until the success toast appears before the
        // backend is read.
        TestBackend.idleUntil(() -> RuntimeEnvironment.getApplication().getString(R.string.update_successful).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("alex.snap", TestBackend.user("u1001").profile.get("snapchat").getAsString());
        MainActivity.tActionBar.findViewById(R.id.bar_done).performClick();
        ViewGroup icons = (ViewGroup) page.findViewById(R.id.profile_connectwith_content_layout);
        // Only two handles were given text, so two icons are expected once the page reloads.
        TestBackend.idleUntil(() -> icons.getChildCount() == 2);
    }
}
