/*
 * Drives the interview list in edit mode through three picker rounds: answer an unanswered
 * question, delete that answer, then open a question no longer asked. Each round polls through
 * idleUntil, because the list and the picker dialog fill asynchronously. The backend replacement
 * is read to confirm each change and is once written directly, to plant an answer whose question
 * is retired. The row and picker helpers re-read live views, so every check sees the current
 * state.
 */
package com.ixravan.heyyy;

import static org.junit.Assert.assertEquals;

import android.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.ixravan.heyyy.Fragments.Profile;

import org.junit.Test;

import backend.TestBackend;

/** In edit mode every question is listed; the picker saves or deletes an answer, and opens empty for a question no longer asked. */
public class ProfileInterviewTest extends SignedInTest {

    /**
     * Set at the start of the test and read by row(), which cannot work before then.
     */
    private ListView list;

    /**
     * Builds a fresh view for the position from the adapter on each call, so a read reflects the
     * adapter's current data rather than a recycled row.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Returns null until the dialog fragment is attached and its view created, so callers poll it
     * rather than read it once.
     */
    private ListView picker() {
        DialogFragment picker = (DialogFragment) MainActivity.fragmentManager.findFragmentByTag("ProfileInterviewPicker");
        return picker == null || picker.getView() == null ? null : (ListView) picker.getView().findViewById(R.id.interview_picker_dialog_listview);
    }

    @Test
    public void pickedAnswerIsSavedListedAndDeleted() throws Exception {
        MainActivity.mViewPager.setCurrentItem(1, true);
        View page = MainActivity.fragmentHistory[1].getView();
        list = (ListView) page.findViewById(R.id.profile_interview_listview);
        TestBackend.idleUntil(() -> Profile.profileHelpers.profile != null);
        Profile.profileEdit.performClick();
        // Three rows, one for each question the backend offers in edit mode.
        TestBackend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        row(1).performClick(); // "Cats or dogs?", not answered yet
        TestBackend.idleUntil(() -> picker() != null && picker().getAdapter() != null);
        picker().performItemClick(null, 1, 1); // Dogs
        TestBackend.idleUntil(() -> TestBackend.user("u1001").answers.containsKey("q2"));
        // The question answered from row 1 moves to row 0 once it has an answer.
        TestBackend.idleUntil(() -> "Dogs".equals(((TextView) row(0).findViewById(R.id.fragment_profilehelpers_listview_item_answer1)).getText().toString()));
        assertEquals("Cats or dogs?", ((TextView) row(0).findViewById(R.id.fragment_profilehelpers_listview_item_question)).getText().toString());

        // The previous picker must be gone first, or picker() could return the closing dialog
        // instead of the newly opened one.
        TestBackend.idleUntil(() -> picker() == null || !picker().isShown());
        row(0).performClick();
        TestBackend.idleUntil(() -> picker() != null && picker().getAdapter() != null && picker().isShown());
        // Planted before the delete, so the list rebuilt after the delete already contains this
        // answer.
        TestBackend.user("u1001").answers.put("q9", JsonParser.parseString("{_id:'u1001-q9',answer:{_id:'q9a1',answer:'Yes'},"
                + "question:{_id:'q9',question:'A retired question?',gender:'both',answers:['Yes']}}").getAsJsonObject()); // its question is no longer asked
        ((View) picker().getParent()).findViewById(R.id.interview_picker_dialog_delete).performClick();
        TestBackend.idleUntil(() -> !TestBackend.user("u1001").answers.containsKey("q2"));

        // After the delete, the planted answer to the retired question heads the list.
        TestBackend.idleUntil(() -> "A retired question?".equals(((TextView) row(0).findViewById(R.id.fragment_profilehelpers_listview_item_question)).getText().toString()));
        TestBackend.idleUntil(() -> picker() == null || !picker().isShown());
        row(0).performClick();
        TestBackend.idleUntil(() -> picker() != null && picker().getAdapter() != null && picker().isShown());
        // The stored question still lists one answer, yet the picker offers no choices for it.
        assertEquals(0, picker().getAdapter().getCount());
    }
}
