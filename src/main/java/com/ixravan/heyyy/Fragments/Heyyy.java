/*
 * Swipe screen with two card stacks, near-me and Facebook, held in a ViewFlipper and chosen by two
 * tab labels. onCreateView finds the views and builds one SwipeHelpers per stack. It then paints
 * the like and dislike buttons and the tabs through onColorChanged, and starts a shake detector
 * that offers to replay the last swiped profile. currentFlipperView (0 near-me, 1 Facebook)
 * selects which stack the buttons, back press and replay act on. The stacks and helpers are
 * static, so onSettingsChanged and every instance reach those of the instance whose view was
 * created last.
 */
package com.ixravan.heyyy.Fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.crashlytics.android.Crashlytics;
import com.google.common.eventbus.EventBus;
import com.ixravan.heyyy.MainActivity;
import com.ixravan.heyyy.R;
import com.ixravan.heyyy.Utils.GraphicalTools;
import com.ixravan.heyyy.Utils.NetworkManager;
import com.ixravan.heyyy.Utils.ParametersManager;
import com.ixravan.heyyy.Utils.SwipeHelpers;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.squareup.seismic.ShakeDetector;

public class Heyyy extends FragmentInterface {
    private static final String TAG = "Heyyy";
    private View rootView = null;
    private TextView tabs_nearme_tv;
    private View tabs_nearme_under;
    private TextView tabs_facebook_tv;
    private View tabs_facebook_under;
    private ImageView buttonRight;
    private ImageView buttonLeft;
    private boolean leftHanded;
    private Context mContext;
    private ParametersManager pManager;
    /**
     * Tab text color from the style, used for the tab that isn't selected.
     */
    private int defaultColor;
    private Heyyy mHeyyy;
    private Toolbar mToolBar;

    private NetworkManager nManager_regular = null;
    private NetworkManager nManager_fb;
    private EventBus eventBus = null;
    private ViewFlipper flipper;
    /**
     * 0 shows the near-me stack and 1 the Facebook stack; the flipper is stepped with showNext and
     * showPrevious, so its child order must match.
     */
    private int currentFlipperView = 0;
    /**
     * Static, so each newly created view overwrites these stacks and helpers for every Heyyy
     * instance.
     */
    private static SwipeFlingAdapterView swipeFlingAdapterNearMe;
    private static SwipeFlingAdapterView swipeFlingAdapterFb = null;
    private static SwipeHelpers swipeHelper_regular = null;
    private static SwipeHelpers swipeHelper_fb;
    private ShakeDetector shakeDetector;

    /**
     * Creates one EventBus shared by a Facebook and a non-Facebook NetworkManager.
     */
    public Heyyy() {
        if (eventBus == null) {
            eventBus = new EventBus();
        }
        if (nManager_fb == null) {
            nManager_fb = new NetworkManager(true, eventBus);
        }
        if (nManager_regular == null) {
            nManager_regular = new NetworkManager(false, eventBus);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mContext = getActivity();
        mHeyyy = this;
        /* get default color from style for textview tab color update */
        TypedArray textAppearance = mContext.obtainStyledAttributes(R.style.Heyyy_Tabs_TextAppearance, new int[]{android.R.attr.textColor});
        // Falls back to black if the style doesn't set textColor.
        defaultColor = textAppearance.getColor(0, Color.BLACK);
        textAppearance.recycle();

        rootView = inflater.inflate(R.layout.fragment_heyyy, container, false);

        pManager = new ParametersManager(mContext);

        selectedColor = pManager.UserInterface_getColor();
        leftHanded = pManager.UserInterface_getWritingHand();

        tabs_facebook_tv = (TextView) rootView.findViewById(R.id.heyyy_tabs_facebook_tv);
        tabs_facebook_under = rootView.findViewById(R.id.heyyy_tabs_facebook_under);
        tabs_nearme_tv = (TextView) rootView.findViewById(R.id.heyyy_tabs_nearme_tv);
        tabs_nearme_under = rootView.findViewById(R.id.heyyy_tabs_nearme_under);
        buttonRight = (ImageView) rootView.findViewById(R.id.heyyy_right);
        buttonLeft = (ImageView) rootView.findViewById(R.id.heyyy_left);
        flipper = (ViewFlipper) rootView.findViewById(R.id.heyyy_viewflipper);
        overlayLeft = (ImageView) rootView.findViewById(R.id.heyyy_profle_item_image_left);
        overlayRight = (ImageView) rootView.findViewById(R.id.heyyy_profle_item_image_right);

        tabs_facebook_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFacebook();
            }
        });

        tabs_nearme_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectNearme(false);
            }
        });

        swipeFlingAdapterNearMe = (SwipeFlingAdapterView) rootView.findViewById(R.id.heyyy_viewflipper_swipe_nearme);
        swipeFlingAdapterFb = (SwipeFlingAdapterView) rootView.findViewById(R.id.heyyy_viewflipper_swipe_fb);

        Log.d(TAG, "onCreateView - swipeHelper_fb");
        // mToolBar is whatever onStart last stored; it is already set here only when
        // MainActivity's getItem ran onStart before the view was created.
        swipeHelper_fb = new SwipeHelpers(mContext, mHeyyy, true, mToolBar, swipeFlingAdapterFb);

        Log.d(TAG, "onCreateView - swipeHelper_regular");
        swipeHelper_regular = new SwipeHelpers(mContext, mHeyyy, false, mToolBar, swipeFlingAdapterNearMe);

        // First call after a new view: it paints buttons and tabs but skips forwarding to the
        // helpers, because firstColorChange is still true.
        onColorChanged(selectedColor);

        // Forced so the near-me tab is highlighted without animating, since the flipper already
        // shows its first child.
        selectNearme(true);

        // ShakeDetector initialization
        SensorManager sensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        shakeDetector = new ShakeDetector(new ShakeDetector.Listener() {
            @Override
            public void hearShake() {
                // The toast shows on every shake; the replay dialog appears only when a profile
                // was swiped and the pager is on page 2, this screen.
                Toast.makeText(mContext, "You shake it !", Toast.LENGTH_LONG).show();
                if (lastProfileSwipped != null && MainActivity.currentFragment == 2 ) {
                    Log.d(TAG, "hearShake activated");
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                    alertDialogBuilder.setTitle(R.string.heyyy_cancelswipe_title);
                    alertDialogBuilder.setMessage(R.string.heyyy_cancelswipe_message);
                    alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Replays through the helper of whichever tab is selected when OK is
                            // tapped.
                            getCurrentSwipeHelpers().replay(lastProfileSwipped);
                        }
                    });
                    alertDialogBuilder.show();
                }
            }
        });

        shakeDetector.start(sensorManager);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view starts its own detector, so it is stopped with that view.
        shakeDetector.stop();
    }

    @Override
    public void onStart(Context mContext, ActionBar ab, Toolbar tActionBar) {
        Log.d(TAG, "onStart");
        // Reads the bar layout and title id that MainActivity's getItem puts in the arguments;
        // getArguments must be non-null before this runs.
        super.onStart(mContext, ab, getArguments().getInt(BUNDLE_KEY_CUSTOM_LAYOUT_ID), Integer.valueOf(getArguments().getInt(BUNDLE_KEY_TITLE_STRING_ID)), tActionBar);
        this.mContext = mContext;
        mToolBar = tActionBar;
    }

    /**
     * Static and read at shake time; the shake path offers replay only while it is non-null.
     */
    public static com.ixravan.heyyy.Utils.Models.Profile lastProfileSwipped = null;
    private ImageView overlayRight;
    private ImageView overlayLeft;

    /**
     * Lets the first onColorChanged from onCreateView skip the swipe helpers; later calls forward
     * the color to both.
     */
    boolean firstColorChange = true;

    @Override
    public void onColorChanged(int color) {
        Log.d(TAG, "onColorChanged");
        selectedColor = color;
        // Hand is re-read so a settings change flips button roles: right-handed puts dislike on
        // the left and like on the right, left-handed the reverse.
        leftHanded = pManager.UserInterface_getWritingHand();

        GraphicalTools.applyColorOverlay(mContext, buttonRight, selectedColor, leftHanded ? R.drawable.not_like_icon : R.drawable.like_icon);
        GraphicalTools.applyColorOverlay(mContext, buttonLeft, selectedColor, !leftHanded ? R.drawable.not_like_icon : R.drawable.like_icon);
        // Listeners read the leftHanded field at tap time; for a right-handed user the left button
        // passes liked=false, a dislike, matching its icon.
        buttonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonLikeOrDislike(leftHanded);
            }
        });
        buttonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonLikeOrDislike(!leftHanded);
            }
        });

        // Passes the selected tab's pair first, as selectNearme and selectFacebook do.
        if (currentFlipperView == 0) {
            GraphicalTools.coupleHighlighting(defaultColor, selectedColor, tabs_nearme_tv, tabs_nearme_under, tabs_facebook_tv, tabs_facebook_under);
        } else {
            GraphicalTools.coupleHighlighting(defaultColor, selectedColor, tabs_facebook_tv, tabs_facebook_under, tabs_nearme_tv, tabs_nearme_under);
        }

        if (!firstColorChange) {
            swipeHelper_regular.onColorChanged(selectedColor);
            swipeHelper_fb.onColorChanged(selectedColor);
        }
        firstColorChange = false;
    }

    /**
     * 0 maps to the near-me helper, any other value to the Facebook one.
     */
    private SwipeHelpers getCurrentSwipeHelpers() {
        return currentFlipperView == 0 ? swipeHelper_regular : swipeHelper_fb;
    }

    @Override
    public boolean onBackPressed(boolean ... needToFlip) {
        // needToFlip is ignored; the selected tab's helper decides, and MainActivity treats true
        // as handled.
        return getCurrentSwipeHelpers().onBackPressed();
    }

    /**
     * Acts only when leaving the Facebook tab or when forced; force skips the slide, as used
     * during view creation.
     */
    private void selectNearme(boolean force) {
        if (currentFlipperView == 1 || force) {
            GraphicalTools.coupleHighlighting(defaultColor, selectedColor, tabs_nearme_tv, tabs_nearme_under, tabs_facebook_tv, tabs_facebook_under);
            currentFlipperView = 0;
            if (!force) {
                flipper.setInAnimation(mContext, R.anim.slide_in_from_left);
                flipper.setOutAnimation(mContext, R.anim.slide_out_to_right);
                flipper.showPrevious();
            }
        }
    }

    /**
     * Acts only from the near-me tab, so a second tap on Facebook doesn't step the flipper again.
     */
    private void selectFacebook() {
        if (currentFlipperView == 0) {
            GraphicalTools.coupleHighlighting(defaultColor, selectedColor, tabs_facebook_tv, tabs_facebook_under, tabs_nearme_tv, tabs_nearme_under);
            currentFlipperView = 1;
            flipper.setInAnimation(mContext, R.anim.slide_in_from_right);
            flipper.setOutAnimation(mContext, R.anim.slide_out_to_left);
            flipper.showNext();
        }
    }

    /**
     * Maps like or dislike to a swipe side by hand: right-handed likes swipe right and dislikes
     * swipe left, left-handed the reverse. For example, a right-handed dislike (liked=false,
     * leftHanded=false) calls selectLeft.
     */
    public void onButtonLikeOrDislike(boolean liked) {
        try {
            SwipeFlingAdapterView fling;
            if (currentFlipperView == 0) {
                fling = swipeFlingAdapterNearMe;
            } else {
                fling = swipeFlingAdapterFb;
            }
            if (liked) {
                if (leftHanded) {
                    fling.getTopCardListener().selectLeft();
                } else {
                    fling.getTopCardListener().selectRight();
                }
            } else {
                if (leftHanded) {
                    fling.getTopCardListener().selectRight();
                } else {
                    fling.getTopCardListener().selectLeft();
                }
            }
        } catch (Exception e) {
            // Any exception while driving the top card is logged to Crashlytics and logcat and not
            // rethrown, so the tap just has no effect.
            Crashlytics.log(Log.ERROR, TAG, "onButtonLikeOrDislike : " + e.getMessage());
            Log.e(TAG, "onButtonLikeOrDislike", e);
        }

    }

    /**
     * Static entry point; the null checks cover the case where no Heyyy view has yet created the
     * helpers.
     */
    public static void onSettingsChanged() {
        if (swipeHelper_fb != null) {
            swipeHelper_fb.onSettingsChanged();
        }
        if (swipeHelper_regular != null) {
            swipeHelper_regular.onSettingsChanged();
        }
    }
}
