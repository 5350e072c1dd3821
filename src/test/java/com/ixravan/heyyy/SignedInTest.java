/*
 * Base for the tests that need a signed-in MainActivity. Before each test it gives the device a
 * location fix and an accelerometer, signs in as Alex, runs the beforeMain hook and builds the
 * activity. The backend replacement starts once per subclass. Its helpers open a conversation,
 * send synthetic drags through the window, collect the texts of visible views and read the top
 * card of a stack.
 */
package com.ixravan.heyyy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

import backend.TestBackend;

/** Signs in as Alex at a position in Paris and starts MainActivity, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public abstract class SignedInTest {
    /**
     * Subclasses reassign this after recreating the activity through the controller.
     */
    MainActivity main;
    /**
     * Kept so that subclasses can recreate the activity, as they do when the screen turns.
     */
    ActivityController<MainActivity> controller;

    /**
     * Runs once per test class, before any instance exists.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    /**
     * The location and sensor must exist before sign-in and before MainActivity is built, which
     * reads them on start.
     */
    @Before
    public void start() throws Exception {
        StartTest.giveLocation();
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        StartTest.signIn();
        // Runs between sign-in and building the activity, so a subclass can set static state
        // first.
        beforeMain();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /** Moves to Matches and taps the first conversation of the list. */
    void openFirstConversation() throws Exception {
        MainActivity.mViewPager.setCurrentItem(3, true);
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.matches_conversations_listview)).getRefreshableView();
        // At least two entries are needed, because position 1 is the one tapped.
        TestBackend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
    }

    /** A finger put down on the view, moved and lifted, given in the view's own coordinates. */
    void drag(View view, float fromX, float fromY, float toX, float toY) {
        // Converts the view's own coordinates to window coordinates, since events go to the decor
        // view.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        // Sends 22 events 20 ms apart: down at step 0, moves at steps 1 to 20, and up at step 21.
        // The step is capped at 1, so the up lands on the end point. From x 80 to 20 on a view 100
        // wide, step 10 is at x 50.
        for (int i = 0; i <= 21; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 21 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float step = Math.min(i, 20) / 20f;
            main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, action,
                    at[0] + fromX + (toX - fromX) * step, at[1] + fromY + (toY - fromY) * step, 0));
        }
    }

    /** What other users do before MainActivity starts. */
    protected void beforeMain() throws Exception {
    }

    static List<String> texts(View view, List<String> out) {
        // Skips the whole subtree of any view that is not VISIBLE, whether INVISIBLE or GONE.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /**
     * Takes the stack's last visible text if it contains a comma, as "Chloe, 29" does, and
     * otherwise the one before it. It returns null when the stack shows no text.
     */
    static String topCard(View stack) {
        List<String> t = texts(stack, new ArrayList<>());
        return t.isEmpty() ? null : t.get(t.size() - (t.get(t.size() - 1).contains(",") ? 1 : 2));
    }


}
