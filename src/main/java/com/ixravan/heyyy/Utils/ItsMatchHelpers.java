/*
 * Shows a match popup built from the itsamatch layout inside MainActivity.profilePop and, while it
 * is shown, puts a bar_profile_popup bar in place of the toolbar's children. The constructor fills
 * in the other user's name, both users' first photos as rounded images, and a background in the
 * user's colour at 90% alpha. showPopup saves the toolbar's current children before swapping them.
 * Both popup buttons call onDone, which clears the popup and restores those children, so showPopup
 * must run before either button is pressed.
 */
package com.ixravan.heyyy.Utils;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.Toolbar.LayoutParams;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixravan.heyyy.MainActivity;
import com.ixravan.heyyy.R;
import com.ixravan.heyyy.Utils.Models.ProfileMatched;
import com.koushikdutta.ion.Ion;

public class ItsMatchHelpers {

    private View mView;
    private View.OnClickListener onDonePressed;
    private View[] oldActionBar;
    private final Toolbar mToolbar;
    private final Context mContext;

    private int selectedColor;
    private static final String TAG = "ItsMatchHelpers";

    /**
     * Each part is filled inside its own try, so a missing name or an empty images array is only
     * logged and leaves just that part empty.
     */
    public ItsMatchHelpers(final Context context, ProfileMatched userMatched, Toolbar actionBar) {

        mView = LayoutInflater.from(context).inflate(R.layout.itsamatch, null);

        mToolbar = actionBar;
        mContext = context;

        ParametersManager pManager = new ParametersManager(context);
        selectedColor = pManager.UserInterface_getColor();

        onDonePressed = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "showPopup - Done clicked");
                onDone();
            }
        };


        View background = mView.findViewById(R.id.itsamatch_background);
        background.setBackgroundColor(GraphicalTools.adjustAlpha(selectedColor, 0.9f));

        try {
            TextView tv = (TextView) mView.findViewById(R.id.itsamatch_like_txt);
            tv.setText(userMatched.profiles.they.name + " " + context.getString(R.string.itsamatch_likedeachother));
        } catch(Exception e) {
            Log.e(TAG, "Exception when loading the matched user name", e);
        }

        try {
            // A cornerRadius of 100 also scales each photo to 100×100 px. The zero border width
            // means selectedColor draws no visible border.
            Ion.with((ImageView) mView.findViewById(R.id.itsamatch_photo_match))
                    .animateIn(android.R.anim.fade_in)
                    .transform(GraphicalTools.getRoundedTransform(100, 0.0f, selectedColor))
                    .load(NetworkManager.getPhotoDownloadUrl(userMatched.profiles.they.images[0].name));
        } catch(Exception e) {
            Log.e(TAG, "Exception when loading match image", e);
        }

        try {
            Ion.with((ImageView) mView.findViewById(R.id.itsamatch_photo_me))
                    .animateIn(android.R.anim.fade_in)
                    .transform(GraphicalTools.getRoundedTransform(100, 0.0f, selectedColor))
                    .load(NetworkManager.getPhotoDownloadUrl(userMatched.profiles.me.images[0].name));
        } catch(Exception e) {
            Log.e(TAG, "Exception when loading user image", e);
        }

        View btn = mView.findViewById(R.id.itsamatch_keepplaying_layout);
        btn.setOnClickListener(onDonePressed);

        btn = mView.findViewById(R.id.itsamatch_getintroduced_layout);
        // onDone runs first, so the toolbar is already restored when MainActivity.goNext is
        // called.
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
                MainActivity.goNext();
            }
        });
    }

    private View getView(final View forProfilePopUp) {
        return mView;
    }


    private void onDone() {
        // removeAllViewsInLayout drops the popup's children without asking for a new layout pass;
        // GONE then hides the container.
        MainActivity.profilePop.removeAllViewsInLayout();
        MainActivity.profilePop.setVisibility(View.GONE);

        mToolbar.removeAllViewsInLayout();
        // Each child goes back at its saved index, which keeps the original order. oldActionBar
        // stays null until showPopup has run.
        for (int i = 0; i < oldActionBar.length; i++) {
            mToolbar.addView(oldActionBar[i], i);
        }
    }

    public void showPopup(String barTitle) {
        if(MainActivity.profilePop.getChildCount() > 0) {
            MainActivity.profilePop.removeAllViewsInLayout();
        }
        MainActivity.profilePop.addView(getView(MainActivity.profilePop));
        MainActivity.profilePop.setVisibility(View.VISIBLE);

        // save the current action bar/toolbar
        oldActionBar = new View[mToolbar.getChildCount()];
        // The children are copied before the toolbar is emptied, so that onDone can put them back.
        for (int i = 0; i < mToolbar.getChildCount(); i++) {
            oldActionBar[i] = mToolbar.getChildAt(i);
        }

        // adding the personal toolbar
        View view = LayoutInflater.from(mContext).inflate(R.layout.bar_profile_popup, null);

        LayoutParams layout = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        view.setLayoutParams(layout);

        view.setBackgroundColor(selectedColor);

        TextView title = (TextView) view.findViewById(R.id.bar_profile_popup_title);
        title.setText(barTitle);

        View btn = view.findViewById(R.id.bar_profile_popup_done);
        // The bar's own done button is hidden, so the popup closes only through its two buttons.
        btn.setVisibility(View.INVISIBLE);

        // empty the action bar(Toolbar)
        mToolbar.removeAllViewsInLayout();
        // The popup bar becomes the toolbar's only child until onDone restores the saved children.
        mToolbar.addView(view);
    }
}
