/*
 * Each test starts from a new match in which Chloe has already asked Alex to meet, so opening the
 * chat shows her invitation in a dialog. Accepting must mark the meetup accepted on both sides,
 * show the success toast and switch the header to the meetup title. Declining must leave Alex able
 * to ask, with no success toast and the plain chat header. While the invitation is pending, the
 * header's meetup entry refuses to ask.
 */
package com.ixravan.heyyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.TestBackend;

/** An invitation from the other user is accepted and opens the meetup view, or declined and leaves the chat; asking is refused while it is pending. */
public class MeetupAnswerTest extends SignedInTest {

    @Override
    protected void beforeMain() throws Exception {
        TestBackend.call("alex-token", "DELETE", "chats/u3001", null); // each test starts from a new match
        TestBackend.call("alex-token", "GET", "like/u3001", null); // Chloe liked Alex: a match
        // Chloe asks before the app starts, so the invitation is already pending when the chat
        // opens.
        TestBackend.call("chloe-token", "POST", "meetup/ask/u1001", null);
    }

    @Test
    public void acceptedInvitationOpensTheMeetupForBoth() throws Exception {
        openFirstConversation();
        // The invitation dialog appears only after the chat's data loads, so the test waits for it
        // to be showing.
        TestBackend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog invitation = ShadowAlertDialog.getLatestAlertDialog();
        main.findViewById(R.id.matches_convers_header_meetup).performClick(); // a request is pending
        assertEquals(main.getString(R.string.matches_conversation_meetup_cannotask), ShadowToast.getTextOfLatestToast());
        invitation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.idleUntil(() -> main.getString(R.string.matches_conversation_meetup_successful).equals(ShadowToast.getTextOfLatestToast()));
        // Both users' views of the chat must show the acceptance, not only Alex's.
        assertTrue(TestBackend.call("chloe-token", "GET", "chats/u1001", null).contains("\"accepted\":true"));
        assertTrue(TestBackend.call("alex-token", "GET", "chats/u3001", null).contains("\"accepted\":true"));
        assertEquals(main.getString(R.string.meetup_title_with) + " Chloe",
                ((TextView) MainActivity.tActionBar.findViewById(R.id.bar_matches_conversation_name)).getText().toString());
    }

    @Test
    public void declinedInvitationLeavesTheChatAsItIs() throws Exception {
        openFirstConversation();
        TestBackend.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        boolean[] answered = {false}; // a task queued after the app's answer ends after it
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) { return null; }
            protected void onPostExecute(Void none) { answered[0] = true; }
        }.execute();
        // onPostExecute runs on the main looper, which idleUntil keeps pumping, so the flag flips
        // only once the app's earlier answer has finished.
        TestBackend.idleUntil(() -> answered[0]);
        // After the decline, Alex may ask again.
        assertTrue(TestBackend.call("alex-token", "GET", "chats/u3001", null).contains("\"can_ask\":true"));
        assertFalse(ShadowToast.showedToast(main.getString(R.string.matches_conversation_meetup_successful)));
        assertEquals("Chloe", ((TextView) MainActivity.tActionBar.findViewById(R.id.bar_matches_conversation_name)).getText().toString());
    }
}
