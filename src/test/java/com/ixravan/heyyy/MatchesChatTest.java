/*
 * Drives one conversation with the match made in beforeMain, checking each result on the backend
 * through calls made as Alex or as Chloe. The chat is opened and read, then sends a message and
 * receives one live over the chat socket, and photo taps open a popup that Back closes. The header
 * menu then asks for a meetup, reports and unmatches. A message sent with no conversation left
 * fails and is resent after a rematch. With the server stopped, report and unmatch must show
 * failure toasts.
 */
package com.ixravan.heyyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import backend.TestBackend;

/** A chat is opened and read, sends, receives live, shows and resends a failed message, and its header reports and unmatches, or says it failed. */
public class MatchesChatTest extends SignedInTest {

    @Override
    protected void beforeMain() throws Exception {
        TestBackend.call("alex-token", "GET", "like/u3001", null); // Chloe liked Alex: a match
    }

    @Test
    public void chatSendsReceivesLiveReportsAndUnmatches() throws Exception {
        openFirstConversation();
        // The conversation bar is installed asynchronously, so its presence marks the chat as
        // open.
        TestBackend.idleUntil(() -> MainActivity.tActionBar.findViewById(R.id.bar_matches_conversation_name) != null);
        assertEquals("Chloe", ((TextView) MainActivity.tActionBar.findViewById(R.id.bar_matches_conversation_name)).getText().toString());
        backClosesPopup(MainActivity.tActionBar.findViewById(R.id.bar_matches_conversation_img));
        // Opening the chat marks it read only for Alex: Chloe's side of the same chat stays
        // unread.
        TestBackend.idleUntil(() -> TestBackend.call("chloe-token", "GET", "chats/u1001", null).contains("\"read\":false")
                && TestBackend.call("alex-token", "GET", "chats/u3001", null).contains("\"read\":true"));

        ListView chat = (ListView) main.findViewById(R.id.matches_convers_listview);
        ((EditText) main.findViewById(R.id.matches_convers_footer_edittext)).setText("Hi Chloe");
        main.findViewById(R.id.matches_convers_footer_send).performClick();
        TestBackend.idleUntil(() -> TestBackend.call("chloe-token", "GET", "chats/u1001", null).contains("Hi Chloe"));
        // Adapter position 1 holds the sent message, after the one entry the chat already had.
        assertTrue(texts(chat.getAdapter().getView(1, null, chat), new ArrayList<>()).contains("Hi Chloe"));

        // The live message is only pushed once the app's socket has been registered on the server,
        // so the test waits for it first.
        TestBackend.idleUntil(() -> !TestBackend.server.sockets.getOrDefault("u1001", new ArrayList<>()).isEmpty());
        // Form-encoded: the plus decodes to a space, giving "Hey you".
        TestBackend.call("chloe-token", "POST", "chats/u1001", "message=Hey+you");
        TestBackend.idleUntil(() -> chat.getAdapter().getCount() == 3
                && texts(chat.getAdapter().getView(2, null, chat), new ArrayList<>()).contains("Hey you"));
        backClosesPopup(chat.getAdapter().getView(2, null, chat).findViewById(R.id.fragment_matches_conversation_listitem_photo));

        // A meetup request leaves Chloe's side of the chat waiting for her reply.
        confirm(R.id.matches_convers_header_meetup); // asking is allowed
        TestBackend.idleUntil(() -> main.getString(R.string.matches_conversation_meetup_request_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(TestBackend.call("chloe-token", "GET", "chats/u1001", null).contains("\"haveToReply\":true"));

        confirm(R.id.matches_convers_header_report);
        TestBackend.idleUntil(() -> main.getString(R.string.matches_conversation_report_succeeded).equals(ShadowToast.getTextOfLatestToast()));

        confirm(R.id.matches_convers_header_unmatch);
        TestBackend.idleUntil(() -> main.getString(R.string.matches_conversation_unmatch_succeeded).equals(ShadowToast.getTextOfLatestToast()));
        // After the unmatch, Chloe has no conversations left.
        assertEquals("[]", TestBackend.call("chloe-token", "GET", "chats/", null));

        ((EditText) main.findViewById(R.id.matches_convers_footer_edittext)).setText("Still there?");
        main.findViewById(R.id.matches_convers_footer_send).performClick(); // no conversation left: it fails
        // The failed message is kept at position 3 with the failure text under it.
        TestBackend.idleUntil(() -> texts(chat.getAdapter().getView(3, null, chat), new ArrayList<>()).contains(main.getString(R.string.matches_conversation_send_failed)));
        TestBackend.call("chloe-token", "GET", "like/u1001", null); // matched again
        // Tapping the failure text resends the message, which now succeeds because the two users
        // are matched again.
        chat.getAdapter().getView(3, null, chat).findViewById(R.id.fragment_matches_conversation_listitem_undertxt).performClick();
        TestBackend.idleUntil(() -> TestBackend.call("chloe-token", "GET", "chats/u1001", null).contains("Still there?"));

        TestBackend.server.stop(); // the backend is out of reach: neither report nor unmatch is taken as done
        // With the server stopped, both actions must end in their failure toasts, not the success
        // ones.
        confirm(R.id.matches_convers_header_report);
        TestBackend.idleUntil(() -> main.getString(R.string.matches_conversation_report_failed).equals(ShadowToast.getTextOfLatestToast()));
        confirm(R.id.matches_convers_header_unmatch);
        TestBackend.idleUntil(() -> main.getString(R.string.matches_conversation_unmatch_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** An entry of the chat header's menu, and OK in its dialog. */
    private void confirm(int entry) {
        // The action button opens the header menu so that the entry can be clicked; the OK click
        // then answers that entry's confirmation dialog.
        MainActivity.tActionBar.findViewById(R.id.bar_matches_conversation_action).performClick();
        main.findViewById(entry).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** A tap on a photo opens the profile popup over the chat, and Back closes it and leaves the chat open. */
    private void backClosesPopup(View photo) {
        // The popup must open over the chat, and Back must close only the popup while the
        // conversation bar still shows Chloe.
        photo.performClick();
        assertEquals(View.VISIBLE, MainActivity.profilePop.getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, MainActivity.profilePop.getVisibility());
        assertEquals("Chloe", ((TextView) MainActivity.tActionBar.findViewById(R.id.bar_matches_conversation_name)).getText().toString());
    }
}
