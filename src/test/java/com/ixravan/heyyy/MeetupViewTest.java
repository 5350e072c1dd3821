/*
 * Works on a meetup already accepted before the app starts. Opening the meetup view, then picking
 * the first of five places, must store the place on the backend and show its name, the distance
 * line and a map marker; the map button must launch a view intent. Setting a time must store a
 * date and show it formatted on two lines. With the server stopped, opening the meetup fails with
 * a toast, but both edits still open, the place edit ending in another error toast.
 */
package com.ixravan.heyyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.TestBackend;

/** The accepted meetup's view; a picked place and a set time are what it then shows. */
public class MeetupViewTest extends SignedInTest {

    @Override
    protected void beforeMain() throws Exception {
        TestBackend.call("alex-token", "GET", "like/u3001", null); // Chloe liked Alex: a match
        TestBackend.call("alex-token", "POST", "meetup/ask/u3001", null);
        // Alex asks and Chloe accepts before the app starts, so the chat opens on an accepted
        // meetup.
        TestBackend.call("chloe-token", "POST", "meetup/reply/u1001", "answer=accept");
    }

    @Test
    public void pickedPlaceAndTimeShowInTheMeetupView() throws Exception {
        openFirstConversation();
        TestBackend.idleUntil(() -> MainActivity.tActionBar.findViewById(R.id.bar_matches_conversation_action) != null);
        // With the meetup accepted, the header's meetup entry opens the meetup view instead of
        // sending a request.
        main.findViewById(R.id.matches_convers_header_meetup).performClick();
        TestBackend.idleUntil(() -> main.findViewById(R.id.meetuphelpers_footer_edit) != null);

        main.findViewById(R.id.meetuphelpers_footer_edit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // place
        TestBackend.idleUntil(() -> main.findViewById(R.id.newmeetuphelpers_listview) != null
                && ((ListView) main.findViewById(R.id.newmeetuphelpers_listview)).getAdapter() != null);
        ListView places = (ListView) main.findViewById(R.id.newmeetuphelpers_listview);
        // The place picker lists five candidates from the backend.
        assertEquals(5, places.getAdapter().getCount());
        // A null view is enough for the item click: only position 0 matters for the choice.
        places.performItemClick(null, 0, 0);
        TextView title = (TextView) main.findViewById(R.id.meetuphelpers_header_title);
        TestBackend.idleUntil(() -> title.getText().length() > 0);
        String placeName = title.getText().toString();
        // The title shown after picking must be the place name stored for this meetup on the
        // backend.
        assertTrue(TestBackend.call("alex-token", "GET", "meetup/u3001", null).contains(placeName));
        assertTrue(((TextView) main.findViewById(R.id.meetuphelpers_content_distance_txt)).getText().toString().endsWith(main.getString(R.string.meetup_km_away)));
        TestBackend.idleUntil(() -> texts(main.findViewById(R.id.meetuphelpers_map_layout), new java.util.ArrayList<>()).toString().contains("Marker: " + placeName));
        main.findViewById(R.id.meetuphelpers_footer_map).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

        main.findViewById(R.id.meetuphelpers_footer_edit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // time
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.datetimepicker_footer) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.datetimepicker_footer).performClick();
        // Waits for the stored meetup to carry a date value, seen by the "date" key followed by a
        // value.
        TestBackend.idleUntil(() -> TestBackend.call("alex-token", "GET", "meetup/u3001", null).contains("\"date\":\"2"));
        TextView date = (TextView) main.findViewById(R.id.meetuphelpers_footer_content);
        // Three-letter day, three-letter month, two-digit day of month, then a newline and the
        // time as two digits, a colon and two digits.
        TestBackend.idleUntil(() -> date.getText().toString().matches("\\w{3} \\w{3} \\d{2}\n\\d{2}:\\d{2}"));

        TestBackend.server.stop(); // the place can't be fetched: both edits still open
        main.findViewById(R.id.matches_convers_header_meetup).performClick();
        // Opening the meetup now fails, and the failure shows as this toast.
        TestBackend.idleUntil(() -> "Error occured".equals(ShadowToast.getTextOfLatestToast()));
        main.findViewById(R.id.meetuphelpers_footer_edit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // time
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.datetimepicker_footer) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.datetimepicker_footer).performClick();
        // The latest toast already reads "Error occured", so counting toasts lets the wait below
        // pass only on a new one from the place edit.
        int toasts = ShadowToast.shownToastCount();
        main.findViewById(R.id.meetuphelpers_footer_edit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // place
        TestBackend.idleUntil(() -> ShadowToast.shownToastCount() > toasts && "Error occured".equals(ShadowToast.getTextOfLatestToast()));
    }
}
