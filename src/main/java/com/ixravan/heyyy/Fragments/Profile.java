/*
 * Hosts the user's own profile as a tab: onCreateView puts a ProfileHelpers view into the layout,
 * and the three-argument onStart sets up the toolbar for that profile. The edit icon and the done
 * label in the toolbar both call triggerEditMode on the shared helper. The edit icon hides the
 * three regular bar icons, and done shows them again and resets the title. onCreateView must run
 * before the edit icon is tapped, because that click handler uses profileHelpers without checking
 * it.
 */
package com.ixravan.heyyy.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixravan.heyyy.MainActivity;
import com.ixravan.heyyy.R;
import com.ixravan.heyyy.Utils.NetworkManager;
import com.ixravan.heyyy.Utils.ParametersManager;
import com.ixravan.heyyy.Utils.ProfileHelpers;

/**
 * Tab showing the user's own profile. The ProfileHelpers instance is static and belongs to the
 * latest view, so the activity and the bar reach it without a reference to the fragment.
 */
public class Profile extends FragmentInterface {

    public static ProfileHelpers profileHelpers = null;

    public static ImageView profileEdit;
    public static TextView barDone;
    public static TextView barTitle;
    private ImageView[] regularIcons;

    private String TAG = "Profile", barTitleContent;
    private Context mContext;

    private NetworkManager nManager;

    public Profile() {
    }

    @Override
    public boolean onBackPressed(boolean... parameters) {
        // Returns false for any parameters, so this tab never consumes a back press.
        return false;
    }

    @Override
    public void onColorChanged(int newColor) {
        Log.d(TAG, "onColorChanged");
        // Redraws the current helper with the flags (false, true). Before the first onCreateView
        // the field is null, and only a log line is written.
        if (profileHelpers != null)
            profileHelpers.resetDisplay(false, true);
        else Log.d(TAG, "profileHelpers was null");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        // The helper is built with the application context, not the activity.
        mContext = getActivity().getApplicationContext();

        // Each view gets a new helper, with the signed-in user id and the activity's current bar.
        profileHelpers = new ProfileHelpers(mContext,
                new ParametersManager(mContext).getUserId(), MainActivity.tActionBar);


        LinearLayout rootLayout = (LinearLayout) rootView.findViewById(R.id.profile_root_layout);
        // The helper builds its own view against rootLayout, and the fragment only attaches it.
        rootLayout.addView(profileHelpers.getView(rootLayout));

        return rootView;
    }

    @Override
    public void onStart(Context mContext, ActionBar actionBar, Toolbar tActionBar) {
        Log.d(TAG, "onStart");

        // The title is the name of the profile NetworkManager has cached, or null if none is
        // loaded yet. It is fixed here, so a profile loaded later is not shown until onStart runs
        // again.
        barTitleContent = NetworkManager.profile == null ? null : NetworkManager.profile.name;

        // The fragment arguments must be set and should carry BUNDLE_KEY_CUSTOM_LAYOUT_ID. getInt
        // gives 0 when the key is absent.
        super.onStart(mContext, actionBar, getArguments().getInt(BUNDLE_KEY_CUSTOM_LAYOUT_ID), barTitleContent, tActionBar);
        this.mContext = mContext;
        nManager = new NetworkManager(false);

        Profile.tActionBar = tActionBar;
        barDone = (TextView) tActionBar.findViewById(R.id.bar_done);
        barTitle = (TextView) tActionBar.findViewById(R.id.title);
        profileEdit = (ImageView) tActionBar.findViewById(R.id.bar_profile_edit);
        // profileEdit is one of the hidden icons, so in edit mode the done label is the only way
        // back.
        regularIcons = new ImageView[]{
                (ImageView) tActionBar.findViewById(R.id.bar_icon_left), profileEdit,
                (ImageView) tActionBar.findViewById(R.id.bar_icon_right)
        };

        profileEdit.setVisibility(View.VISIBLE);
        profileEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs onCreateView to have set profileHelpers, since there is no null check
                // here.
                profileHelpers.triggerEditMode();
                for (ImageView i : regularIcons)
                    i.setVisibility(View.GONE);
            }
        });

        barDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (profileHelpers != null) {
                    // Makes the same call as the edit icon, so each edit tap is paired with one
                    // done tap on the helper.
                    profileHelpers.triggerEditMode();
                    // Puts back the title captured in onStart.
                    barTitle.setText(barTitleContent);
                    for (ImageView i : regularIcons)
                        i.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
