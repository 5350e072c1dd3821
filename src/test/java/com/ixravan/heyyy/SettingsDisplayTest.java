/*
 * Picks a colour bubble and the left writing hand on the settings page, then checks that both are
 * stored and shown. It reads ParametersManager, the action bar background, the Heyyy tab text
 * colour and the right button's image. After the activity is recreated, a second bubble must still
 * recolour the Heyyy page.
 */
package com.ixravan.heyyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixravan.heyyy.Utils.ParametersManager;

import org.junit.Test;

/** A colour bubble and the writing hand are stored, and the pages follow, also after the screen turns. */
public class SettingsDisplayTest extends SignedInTest {

    @Test
    public void pickedColourAndHandReachTheBarsAndTheHeyyyPage() throws Exception {
        MainActivity.mViewPager.setCurrentItem(0, true);
        View page = MainActivity.fragmentHistory[0].getView();
        ViewGroup bubbles = (ViewGroup) page.findViewById(R.id.settings_display_gridlayout);
        // Eight bubbles, and bubble 1 is the pink one this test expects.
        assertEquals(8, bubbles.getChildCount());
        bubbles.getChildAt(1).performClick();
        int pink = main.getResources().getColor(R.color.heyyy_pink);
        // A new ParametersManager reads the stored value, so this proves the colour was persisted
        // and not only applied.
        assertEquals(pink, new ParametersManager(main).UserInterface_getColor());
        assertEquals(pink, ((ColorDrawable) MainActivity.tActionBar.getChildAt(0).getBackground()).getColor());
        assertEquals(pink, ((TextView) main.findViewById(R.id.heyyy_tabs_nearme_tv)).getCurrentTextColor());

        page.findViewById(R.id.settings_display_writing_left).performClick();
        // Choosing the left hand stores true.
        assertTrue(new ParametersManager(main).UserInterface_getWritingHand());
        ImageView right = (ImageView) main.findViewById(R.id.heyyy_right);
        // With the left hand chosen, the right-hand button shows the not-like icon.
        assertEquals(R.drawable.not_like_icon, shadowOf(right.getDrawable()).getCreatedFromResId());

        MainActivity.mViewPager.setCurrentItem(1, true);
        // The bar keeps the colour after the page changes.
        assertEquals(pink, ((ColorDrawable) MainActivity.tActionBar.getChildAt(0).getBackground()).getColor());

        controller.recreate(); // the screen turns, and the next colour still reaches the Heyyy page
        main = controller.get();
        ((ViewGroup) main.findViewById(R.id.settings_display_gridlayout)).getChildAt(2).performClick();
        int picked = new ParametersManager(main).UserInterface_getColor();
        // Bubble 2 must give a colour other than pink, or the final check could pass on the old
        // colour.
        assertTrue(picked != pink);
        assertEquals(picked, ((TextView) main.findViewById(R.id.heyyy_tabs_nearme_tv)).getCurrentTextColor());
    }
}
