/*
 * Taps the top near-me card with a raw down/up touch pair and checks that the profile popup fills
 * from the backend: events, the bar title and the university field. Tapping interview on someone
 * who is not a match shows a refusal toast. Done hides the popup and puts the Heyyy bar back.
 */
package com.ixravan.heyyy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.TestBackend;

/** A tapped card opens that user's profile in the popup. */
public class HeyyyPopupTest extends SignedInTest {

    @Test
    public void tappedCardOpensTheProfilePopupUntilDone() throws Exception {
        SwipeFlingAdapterView nearMe = (SwipeFlingAdapterView) main.findViewById(R.id.heyyy_viewflipper_swipe_nearme);
        TestBackend.idleUntil(() -> "Chloe, 29".equals(topCard(nearMe)));
        View card = nearMe.getSelectedView();
        // Down and up at the same point, 10 ms apart with no movement between them, so the card
        // gets a tap and not a swipe.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        TextView events = (TextView) MainActivity.profilePop.findViewById(R.id.profilehelpers_events_tv);
        // Events are the value waited for; the title and university are asserted only after they
        // have shown up.
        TestBackend.idleUntil(() -> events != null && "Startup meetup".equals(events.getText().toString()));
        assertEquals("Chloe, 29", ((TextView) MainActivity.tActionBar.findViewById(R.id.bar_profile_popup_title)).getText().toString());
        assertEquals("HEC", ((TextView) MainActivity.profilePop.findViewById(R.id.profilehelpers_univ_tv1)).getText().toString());
        MainActivity.profilePop.findViewById(R.id.profile_tabs_interview_layout).performClick();
        // No match with Chloe exists in this test, so the interview tab answers with this toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.interview_need_a_match), ShadowToast.getTextOfLatestToast());
        MainActivity.tActionBar.findViewById(R.id.bar_profile_popup_done).performClick();
        assertEquals(View.GONE, MainActivity.profilePop.getVisibility());
        assertEquals("Heyyy", ((TextView) MainActivity.tActionBar.findViewById(R.id.title)).getText().toString());
    }
}
