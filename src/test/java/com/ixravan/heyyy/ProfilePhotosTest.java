/*
 * Covers the photo grid in edit mode: the Facebook picker adds a photo, the delete control removes
 * it, and the grid appears again after the activity is recreated. Results are checked against the
 * image list that the backend replacement stores, as exact JSON text. After the recreate, the test
 * reassigns the inherited main field and re-enters edit mode on the new page.
 */
package com.ixravan.heyyy;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.ixravan.heyyy.Fragments.Profile;
import com.ixravan.heyyy.Utils.SquareImageView;

import org.junit.Test;

import backend.TestBackend;

/** Edit mode's photo grid, the Facebook photo picker and the delete button, also after the screen turns. */
public class ProfilePhotosTest extends SignedInTest {

    /**
     * The stored list as JSON text, so the comparisons depend on the order and names of the
     * fields.
     */
    private static String images() {
        return TestBackend.user("u1001").profile.get("images").toString();
    }

    @Test
    public void pickedPhotoIsUploadedAndDeletedOneIsRemoved() throws Exception {
        MainActivity.mViewPager.setCurrentItem(1, true);
        View page = MainActivity.fragmentHistory[1].getView();
        TestBackend.idleUntil(() -> Profile.profileHelpers.profile != null);
        Profile.profileEdit.performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.profilehelpers_photos_gridlayout).getVisibility());
        // The main cell carries no delete control.
        assertEquals(0, deleteButtons(page.findViewById(R.id.profilehelpers_grid_main))); // the first photo stays
        page.findViewById(R.id.profilehelpers_grid_0).performClick();
        // The picker dialog's view is the list itself, and the test waits for its three photos.
        TestBackend.idleUntil(() -> MainActivity.fragmentManager.findFragmentByTag("FacebookPickerDialog") != null
                && MainActivity.fragmentManager.findFragmentByTag("FacebookPickerDialog").getView() != null
                && ((ListView) MainActivity.fragmentManager.findFragmentByTag("FacebookPickerDialog").getView()).getCount() == 3);
        ListView photos = (ListView) MainActivity.fragmentManager.findFragmentByTag("FacebookPickerDialog").getView();
        // Row 1 is the second photo, the one the later assertions expect to be added.
        photos.performItemClick(photos.getAdapter().getView(1, null, photos), 1, 1);
        TestBackend.idleUntil(() -> images().contains("p1001b"));
        assertEquals("[{\"name\":\"p1001a.png\",\"fb_id\":\"p1001a\"},{\"name\":\"p1001b.png\",\"fb_id\":\"p1001b\"}]", images());

        android.view.ViewGroup cell = (android.view.ViewGroup) page.findViewById(R.id.profilehelpers_grid_0);
        assertEquals(1, deleteButtons(cell));
        // The delete control is the cell's last child.
        cell.getChildAt(cell.getChildCount() - 1).performClick(); // its x
        TestBackend.idleUntil(() -> !images().contains("p1001b"));
        assertEquals("[{\"name\":\"p1001a.png\",\"fb_id\":\"p1001a\"}]", images());

        // The controller keeps its MainActivity reference, so main is taken from it again right
        // after.
        controller.recreate(); // the screen turns in edit mode, and edit is tapped on the new page
        main = controller.get();
        // Moving off page 1 and back gives the recreated activity a page change onto the profile.
        MainActivity.mViewPager.setCurrentItem(2, false);
        MainActivity.mViewPager.setCurrentItem(1, false);
        View turned = MainActivity.fragmentHistory[1].getView();
        TestBackend.idleUntil(() -> Profile.profileHelpers.profile != null);
        Profile.profileEdit.performClick();
        assertEquals(View.VISIBLE, turned.findViewById(R.id.profilehelpers_photos_gridlayout).getVisibility());
    }

    /**
     * Counts the SquareImageView children of a cell, treating each one as a delete control; 0 for
     * the main cell and 1 for a filled grid cell.
     */
    private static int deleteButtons(View cell) {
        int count = 0;
        for (int i = 0; i < ((android.view.ViewGroup) cell).getChildCount(); i++)
            if (((android.view.ViewGroup) cell).getChildAt(i) instanceof SquareImageView) count++;
        return count;
    }
}
