package com.ixravan.heyyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import backend.TestBackend;

/** J13: the conversation list, its rows and pull to refresh. */
public class MatchesListTest extends SignedInTest {

    @Override
    protected void beforeMain() throws Exception {
        TestBackend.call("alex-token", "GET", "like/u3001", null); // Chloe liked Alex: a match
    }

    @Test
    public void listShowsTheMatchWithItsLastMessageAndRefreshes() throws Exception {
        MainActivity.mViewPager.setCurrentItem(3, false);
        PullToRefreshListView conversations = (PullToRefreshListView) main.findViewById(R.id.matches_conversations_listview);
        ListView list = conversations.getRefreshableView();
        TestBackend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        View row = list.getAdapter().getView(1, null, list);
        List<String> shown = texts(row, new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Chloe") && shown.contains("You liked each other! Say hello to Chloe."));
        assertTrue(shown.contains(new SimpleDateFormat("dd/MM").format(new Date())));
        assertEquals(View.VISIBLE, row.findViewById(R.id.fragment_matches_conversations_listitem_meetup).getVisibility());

        TestBackend.call("alex-token", "GET", "like/u2001", null); // from another device: Marie liked Alex, a new match
        drag(list, list.getWidth() / 2f, 5, list.getWidth() / 2f, 400);
        TestBackend.idleUntil(() -> texts(list, new ArrayList<>()).contains("Marie"));
    }
}
