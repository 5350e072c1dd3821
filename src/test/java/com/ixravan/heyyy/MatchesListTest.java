/*
 * Opens the Matches page and checks the match's row: the name, the greeting message, today's date
 * and the meetup indicator. A match made from another device appears after a downward pull. The
 * chat with Chloe is opened and the activity recreated, and Back then lands on page 2. On the
 * rebuilt list the new, unread match has a colored background, while the read one, rendered into
 * the recycled unread row, is transparent. Destroying the activity must close the chat socket on
 * the server.
 */
package com.ixravan.heyyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import backend.TestBackend;

/** The conversation list, its rows and pull to refresh, and the list after the screen turns. */
public class MatchesListTest extends SignedInTest {

    @Override
    protected void beforeMain() throws Exception {
        TestBackend.call("alex-token", "GET", "like/u3001", null); // Chloe liked Alex: a match
    }

    @Test
    public void listShowsTheMatchWithItsLastMessageAndRefreshes() throws Exception {
        // Pager position 3 is the Matches page.
        MainActivity.mViewPager.setCurrentItem(3, false);
        PullToRefreshListView conversations = (PullToRefreshListView) main.findViewById(R.id.matches_conversations_listview);
        ListView list = conversations.getRefreshableView();
        // The wait ends only once a row at index 1 exists, which is where row() starts searching.
        TestBackend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        View row = list.getAdapter().getView(1, null, list);
        List<String> shown = texts(row, new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Chloe") && shown.contains("You liked each other! Say hello to Chloe."));
        // Today's date in day/month form; for example, the fifth day of the third month shows as
        // "05/03".
        assertTrue(shown.contains(new SimpleDateFormat("dd/MM").format(new Date())));
        assertEquals(View.VISIBLE, row.findViewById(R.id.fragment_matches_conversations_listitem_meetup).getVisibility());

        TestBackend.call("alex-token", "GET", "like/u2001", null); // from another device: Marie liked Alex, a new match
        // A downward drag of 395 px from near the top of the list triggers pull to refresh.
        drag(list, list.getWidth() / 2f, 5, list.getWidth() / 2f, 400);
        TestBackend.idleUntil(() -> texts(list, new ArrayList<>()).contains("Marie"));

        int chloe = row(list, "Chloe");
        list.performItemClick(list.getAdapter().getView(chloe, null, list), chloe, chloe); // read, then the screen turns with the chat open
        TestBackend.idleUntil(() -> MainActivity.tActionBar.findViewById(R.id.bar_matches_conversation_name) != null);
        // Recreation replaces the activity instance, so main is read again from the controller.
        controller.recreate();
        main = controller.get();
        // Back closes the chat restored after recreation and returns the pager to page 2.
        main.onBackPressed();
        assertEquals(2, MainActivity.mViewPager.getCurrentItem());

        MainActivity.mViewPager.setCurrentItem(3, false);
        ListView newList = ((PullToRefreshListView) main.findViewById(R.id.matches_conversations_listview)).getRefreshableView();
        TestBackend.idleUntil(() -> newList.getAdapter() != null && newList.getAdapter().getCount() > 2);
        View unread = newList.getAdapter().getView(row(newList, "Marie"), null, newList);
        assertTrue(((ColorDrawable) unread.getBackground()).getColor() != Color.TRANSPARENT);
        // Passing the unread row as convertView checks that a reused row has its background reset
        // to transparent.
        View read = newList.getAdapter().getView(row(newList, "Chloe"), unread, newList); // the row is recycled
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) read.getBackground()).getColor());

        controller.pause().stop().destroy(); // the chat socket closes with the page
        // The socket list for u1001 is emptied only when the page tears down its connection.
        TestBackend.idleUntil(() -> TestBackend.server.sockets.get("u1001").isEmpty());
    }

    /**
     * Linear search from index 1; throws with the missing name as its message, so a failed lookup
     * says which name was absent.
     */
    private static int row(ListView list, String name) {
        for (int i = 1; i < list.getAdapter().getCount(); i++)
            if (texts(list.getAdapter().getView(i, null, list), new ArrayList<>()).contains(name)) return i;
        throw new AssertionError(name);
    }
}
