package com.ixravan.heyyy;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import backend.TestBackend;

/** Like and pass with the two buttons. */
public class HeyyyJudgeTest extends SignedInTest {

    /** A like on someone who liked back opens the match overlay; keep playing closes it. */
    @Test
    public void likeOnAMutualLikeOpensTheOverlayAndPassDoesNot() throws Exception {
        View nearMe = main.findViewById(R.id.heyyy_viewflipper_swipe_nearme);
        TestBackend.idleUntil(() -> "Chloe, 29".equals(topCard(nearMe)));
        main.findViewById(R.id.heyyy_right).performClick();
        TestBackend.idleUntil(() -> MainActivity.profilePop.getVisibility() == View.VISIBLE);
        assertEquals("Chloe and you liked each other", ((TextView) main.findViewById(R.id.itsamatch_like_txt)).getText().toString());
        main.findViewById(R.id.itsamatch_keepplaying_layout).performClick();
        assertEquals(View.GONE, MainActivity.profilePop.getVisibility());
        assertEquals("Heyyy", ((TextView) MainActivity.tActionBar.findViewById(R.id.title)).getText().toString());

        // A pass, even on someone who liked the user back, is recorded and opens nothing.
        main.findViewById(R.id.heyyy_tabs_facebook_tv).performClick();
        View facebook = main.findViewById(R.id.heyyy_viewflipper_swipe_fb);
        TestBackend.idleUntil(() -> "Marie, 25".equals(topCard(facebook)));
        main.findViewById(R.id.heyyy_left).performClick();
        TestBackend.idleUntil(() -> TestBackend.user("u1001").passed.contains("u2001"));
        assertEquals(View.GONE, MainActivity.profilePop.getVisibility());
    }
}
