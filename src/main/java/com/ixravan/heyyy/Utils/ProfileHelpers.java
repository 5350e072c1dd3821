/*
 * Builds and runs the profile screen for one user id. It inflates a layout, loads the profile in
 * the background, then fills in location, school, course, languages, Facebook events, social
 * links, photos and an interview question-and-answer list, all tinted with the colour the user
 * picked. When the id matches the signed-in user, it also binds edit views: a photo grid,
 * social-account text fields with a save button, and an interview list that in edit mode adds
 * unanswered questions and opens a picker. getView must run first because it binds the view fields
 * and starts ProfileRetrievalTask, and onBackKeyPressed steps back through social edit, edit mode,
 * the interview tab and the popup, in that order.
 */
package com.ixravan.heyyy.Utils;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.crashlytics.android.Crashlytics;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.google.common.base.Joiner;
import com.ixravan.heyyy.MainActivity;
import com.ixravan.heyyy.R;
import com.ixravan.heyyy.Utils.Models.Profile;
import com.ixravan.heyyy.Utils.Models.QA;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds every view reference as a field, so each method reads the views bound by the latest
 * getView call. Many fields stay null for someone else's profile, and so does profile until
 * retrieval succeeds, which is why later methods check isOwnUser or profile before touching them.
 */
public class ProfileHelpers {
    private static final String TAG = "ProfileHelpers";
    private final Context mContext;
    /**
     * Kept so the tab methods and resetDisplay can read the current interface colour at call time
     * instead of the value read in the constructor.
     */
    private final ParametersManager mParameter;
    /**
     * Profile id handed to every ProfileRetrievalTask, including the forced refresh started from
     * resetDisplay.
     */
    private final String id;
    //View Display
    private   LinearLayout loadingLayout;
    /**
     * Read-only photo area; triggerEditMode swaps it with photosGridLayout.
     */
    private   LinearLayout photoRootLayout;
    /**
     * These five text views are recoloured together by the loop in resetDisplay whenever the
     * display refresh flag is set.
     */
    private TextView from_tv, events_tv,lang_tv,univ_tv1,univ_tv2;
    private View from_layout, univ_layout, lang_layout;
    private ImageView from_iv, events_iv,lang_iv,univ_iv;
    private TextView tabs_aboutme_tv;
    private TextView tabs_interview_tv;
    private View tabs_aboutme_under;
    private View tabs_interview_under;
    /**
     * Filled by BackendHelpers.loadBackendImages; in embedded popup mode a tap on it runs the same
     * handler as the Done button.
     */
    private ViewFlipper photosViewFlipper;
    //Preference
    private int selectedColor;
    /**
     * Decided once in the constructor. It stays false if the id comparison throws, so the edit
     * views are then never bound.
     */
    private boolean isOwnUser = false;
    /**
     * Tab state: -1 before the first display, 0 for About me, 1 for Interview; resetDisplay treats
     * -1 the same as 0.
     */
    private int currentSelect = -1;
    //Object data
    public Profile profile = null;
    /**
     * Created in resetDisplay only once a profile exists, so onDialogPhotoSelected and the edit
     * photo loading depend on a loaded profile.
     */
    private BackendHelpers backendHelpers;
    /**
     * Built by resetInterview or lazily by triggerEditMode; stays null when neither has managed to
     * build it, and each caller checks for that.
     */
    private InterviewAdapter interviewAdapter;
    private LinearLayout photosProgressLayout;
    /**
     * Tab pages with About me before Interview, which is why selectAboutMe uses showPrevious and
     * selectInterview uses showNext.
     */
    private ViewFlipper mViewFlipper;
    private ProfileScrollView scrollView;
    /**
     * Read by InterviewAdapter.getCount and getView, so the list must be redrawn after this flag
     * changes.
     */
    private boolean editModeTriggered = false;
    private boolean socialAccountEditTriggered = false;
    private TextView editAccounts = null;
    ////////Photos Grid Edit/////////////
    private LinearLayout photosGridLayout;
    /**
     * Five grid cells for the own-user photo editor, bound only when isOwnUser is true.
     */
    private RelativeLayout photoGrid_Main, photoGrid_0, photoGrid_1, photoGrid_2, photoGrid_3;
    /**
     * Static, so all instances share these five slots, which line up with photoGrid_All.
     * ProfilePhotoUpdater sends the non-null entries in slot order.
     */
    public static String[] photoGrid_photosId = new String[5];
    /**
     * Stays null for other users, which resetDisplay checks before tinting the grid.
     */
    public RelativeLayout[] photoGrid_All;
    /**
     * Defaults to true when the constructor gets no vararg; when false, the Interview tab only
     * shows a toast.
     */
    private boolean matchHappened = true;
    private ImageView connectWithEdit_Instagram, connectWithEdit_Twitter, connectWithEdit_Snapchat, connectWithEdit_Facebook;
    private EditText connectWithEdit_Tv_Facebook, connectWithEdit_Tv_Snapchat, connectWithEdit_Tv_Instagram, connectWithEdit_Tv_Twitter;
    private TextView connectWithEdit_save;
    private LinearLayout connectWithEditLayout;
    /**
     * Edit button taken from the Profile fragment for the own user only. It is hidden while a
     * retrieval runs and shown again only on success.
     */
    private ImageView mActionBarEditButton = null;
    /**
     * Full list of interview questions, fetched only for the own user. In edit mode the adapter's
     * row count is its size.
     */
    private List<QA> qaList = null;
    private LinearLayout followMeOn;
    private TextView description;
    private LinearLayout connectWithLayout;
    private TextView connectWithTitle;
    private ListView interviewListView;
    private TextView interviewTv;

    /**
     * Works out whether the id is the signed-in user by comparing both trimmed, ignoring case. The
     * trailing varargs make matchHappened optional, and only its first value is used.
     */
    public ProfileHelpers(Context con, String id, Toolbar tActionBar, boolean ... matchHappened) {
        this.mContext = con;
        this.id = id;
        try {
            String ownUserId = new ParametersManager(con).getUserId().trim();
            Log.d(TAG, "Started with param id = '" + id.trim() + "', will be comparing it to own user profile id = '" + ownUserId + "'");
            // For example, a stored id "abc" and a parameter "ABC " give true. A null id throws on
            // trim, and the catch logs it and shows a toast.
            this.isOwnUser = ownUserId.equalsIgnoreCase(id.trim());
            Log.d(TAG, "isOwnUser = " + isOwnUser);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Crashlytics.log(Log.ERROR, TAG, "ProfileHelpers constructor, getUserId() = " + new ParametersManager(con).getUserId() + ", id = " + id);
            Log.e(TAG, "ProfileHelpers constructor, getUserId() = " + new ParametersManager(con).getUserId() + ", id = " + id);
            Toast.makeText(con, R.string.error_occured_try_again, Toast.LENGTH_LONG).show();
        }
        // Assigned after the try block, so it is set even when the comparison failed.
        this.mParameter = new ParametersManager(con);
        if (isOwnUser) {
            // Only the own user gets the edit button reference, so other profiles never show or
            // hide it.
            this.mActionBarEditButton = com.ixravan.heyyy.Fragments.Profile.profileEdit;
        }
        // Initial colour only; resetDisplay reads it again from preferences on every display
        // refresh.
        selectedColor = new ParametersManager(con).UserInterface_getColor();
        // Toolbar kept so showPopup can replace its children and onBackKeyPressed can restore
        // them.
        mtActionBar = tActionBar;
        if (matchHappened.length > 0) {
            this.matchHappened = matchHappened[0];
        }
    }

    /**
     * LifeCycle methods
     **/
    public View getView(ViewGroup container) {
        // Inflated without a parent, so the caller attaches the returned view, as showPopup does
        // with MainActivity.profilePop.
        View layout = LayoutInflater.from(mContext).inflate(R.layout.fragment_profilehelpers, null);
        loadingLayout = (LinearLayout) layout.findViewById(R.id.profilehelpers_loading_layout);
        // The wave animation serves as the loading indicator over a white background at 85%
        // opacity. On failure these children are swapped for a retry button.
        loadingLayout.addView(GraphicalTools.waveAnimation(mContext, R.style.Heyyy_TextAppearance, selectedColor));
        loadingLayout.setBackgroundColor(GraphicalTools.adjustAlpha(mContext.getResources().getColor(android.R.color.white), 0.85f));
        tabs_aboutme_tv = (TextView) layout.findViewById(R.id.profile_tabs_aboutme_tv);
        tabs_aboutme_under = layout.findViewById(R.id.profile_tabs_aboutme_under);
        tabs_interview_tv = (TextView) layout.findViewById(R.id.profile_tabs_interview_tv);
        tabs_interview_under = layout.findViewById(R.id.profile_tabs_interview_under);
        mViewFlipper = (ViewFlipper) layout.findViewById(R.id.profile_viewflipper);
        layout.findViewById(R.id.profile_tabs_aboutme_layout).setOnClickListener(new View.OnClickListener() {
            // selectAboutMe(false) acts only when the Interview tab is showing, so tapping the
            // current tab again does nothing.
            @Override
            public void onClick(View v) {
                selectAboutMe(false);
            }
        });
        LinearLayout tabs_interview_layout = ((LinearLayout) layout.findViewById(R.id.profile_tabs_interview_layout));
        tabs_interview_layout.setOnClickListener(new View.OnClickListener() {
            // Without a match the Interview tab stays closed and only a toast explains why.
            @Override
            public void onClick(View v) {
                if (matchHappened) {
                    selectInterview(false);
                } else {
                    Toast.makeText(mContext, R.string.interview_need_a_match, Toast.LENGTH_LONG).show();
                }
            }
        });
        scrollView = (ProfileScrollView) layout.findViewById(R.id.profile_scrollview);
        photoRootLayout = (LinearLayout) layout.findViewById(R.id.profilehelpers_photos_root_layout);
        photosViewFlipper = (ViewFlipper) layout.findViewById(R.id.profilehelpers_photos_viewflipper);
        photosProgressLayout = (LinearLayout) layout.findViewById(R.id.profilehelpers_photos_progress);

        from_tv = (TextView) layout.findViewById(R.id.profilehelpers_from_tv);
        from_layout = layout.findViewById(R.id.profilehelpers_from_layout);
        events_tv = (TextView) layout.findViewById(R.id.profilehelpers_events_tv);
        lang_tv = (TextView) layout.findViewById(R.id.profilehelpers_lang_tv);
        univ_tv1 = (TextView) layout.findViewById(R.id.profilehelpers_univ_tv1); //School
        univ_tv2 = (TextView) layout.findViewById(R.id.profilehelpers_univ_tv2); //Course
        univ_layout = layout.findViewById(R.id.profilehelpers_univ_layout);
        lang_layout = layout.findViewById(R.id.profilehelpers_lang_layout);

        from_iv = (ImageView) layout.findViewById(R.id.profilehelpers_from_img);
        events_iv = (ImageView) layout.findViewById(R.id.profilehelpers_events_img);
        lang_iv = (ImageView) layout.findViewById(R.id.profilehelpers_lang_img);
        univ_iv = (ImageView) layout.findViewById(R.id.profilehelpers_univ_img);
        connectWithTitle = (TextView) layout.findViewById(R.id.profile_connectwith_title);
        connectWithLayout = (LinearLayout) layout.findViewById(R.id.profile_connectwith_content_layout);
        // embeddedMode and onDonePressed are set by showPopup before it calls this method, so a
        // normal fragment display leaves the photos without a listener.
        if (embeddedMode) {
            photosViewFlipper.setOnClickListener(onDonePressed);
        }
        interviewListView = (ListView) layout.findViewById(R.id.profile_interview_listview);
        interviewTv = (TextView) layout.findViewById(R.id.profile_interview_tv);
        // Edit views are bound only for the own user. For other profiles these fields stay null,
        // and later code guards them with isOwnUser or null checks.
        if (isOwnUser) {
            photosGridLayout = (LinearLayout) layout.findViewById(R.id.profilehelpers_photos_gridlayout);
            photoGrid_Main = (RelativeLayout) layout.findViewById(R.id.profilehelpers_grid_main);
            photoGrid_0 = (SquareRelativeLayout) layout.findViewById(R.id.profilehelpers_grid_0);
            photoGrid_1 = (SquareRelativeLayout) layout.findViewById(R.id.profilehelpers_grid_1);
            photoGrid_2 = (SquareRelativeLayout) layout.findViewById(R.id.profilehelpers_grid_2);
            photoGrid_3 = (SquareRelativeLayout) layout.findViewById(R.id.profilehelpers_grid_3);
            photoGrid_All = new RelativeLayout[]{photoGrid_Main, photoGrid_0, photoGrid_1, photoGrid_2, photoGrid_3};
            followMeOn = (LinearLayout) layout.findViewById(R.id.profile_followmeon_layout);
            editAccounts = (TextView) layout.findViewById(R.id.profile_editaccounts);
            description = (TextView) layout.findViewById(R.id.profile_description);
            connectWithEditLayout = (LinearLayout) layout.findViewById(R.id.profile_connectwith_edit_layout);
            // ImageViews
            connectWithEdit_Instagram = (ImageView) layout.findViewById(R.id.profile_connectwith_edit_insta_img);
            connectWithEdit_Twitter = (ImageView) layout.findViewById(R.id.profile_connectwith_edit_twitter_img);
            connectWithEdit_Snapchat = (ImageView) layout.findViewById(R.id.profile_connectwith_edit_snap_img);
            connectWithEdit_Facebook = (ImageView) layout.findViewById(R.id.profile_connectwith_edit_fb_img);
            //TextViews
            connectWithEdit_Tv_Instagram = (EditText) layout.findViewById(R.id.profile_connectwith_edit_insta_tv);
            connectWithEdit_Tv_Twitter = (EditText) layout.findViewById(R.id.profile_connectwith_edit_twitter_tv);
            connectWithEdit_Tv_Snapchat = (EditText) layout.findViewById(R.id.profile_connectwith_edit_snap_tv);
            connectWithEdit_Tv_Facebook = (EditText) layout.findViewById(R.id.profile_connectwith_edit_fb_tv);

            connectWithEdit_save = (TextView) layout.findViewById(R.id.profile_connectwith_edit_save);
        }
        // Runs before any profile exists: it tints the icons and selects the About me tab, and
        // skips photo loading because profile is still null.
        resetDisplay(false, true); //Load UI
        // The retrieval task receives the id as its first parameter and remembers it for a retry.
        new ProfileRetrievalTask().execute(id);
        return layout;
    }

    /**
     * Loads one profile off the main thread and then fills the whole screen. doInBackground
     * returns true on success and null on any failure, never false, and onPostExecute branches on
     * null alone.
     */
    private class ProfileRetrievalTask extends AsyncTask<String, Void, Boolean> {
        String TAG = "ProfileRetrievalTask";
        /**
         * Saved so the retry button can start a new task for the same id.
         */
        private String userId;
        private Profile p;
        /**
         * Passed to getMyProfile; a retry after a forced refresh forces again.
         */
        private boolean force = false;

        private ProfileRetrievalTask(boolean... force) {
            // The null check guards a caller passing an explicit null array. With no argument the
            // array is empty and force stays false.
            if (force != null && force.length > 0) this.force = force[0];
        }

        /**
         * Shows the loading overlay before the network work starts and hides the edit button so
         * edit mode cannot be opened meanwhile.
         */
        @Override
        protected void onPreExecute() {
            if (mActionBarEditButton != null)
                mActionBarEditButton.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean b = null;
            try {
                userId = params[0];
                Log.d(TAG, "doInBackground, force = " + force);
                // The own user goes through getMyProfile, which takes the force flag; anyone else
                // is fetched by id.
                p = (isOwnUser ? NetworkManager.getMyProfile(mContext, force) : NetworkManager.getProfile(mContext, userId));
                if (isOwnUser) qaList = NetworkManager.getQa(mContext);
                // For example, the own user's profile loads but the question list comes back null:
                // b is null, so the screen shows the retry button instead of a half-built edit
                // view. Another user only needs a profile.
                b = (p == null) ? null : ((!isOwnUser || qaList != null) ? true : null);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "doInBackground, error", e);
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            Log.d(TAG, "onPostExecute, result = " + b);
            // Any non-null result is success, since the task never returns false.
            if (b != null) {
                if (mActionBarEditButton != null)
                    mActionBarEditButton.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                // profile must be set before resetDisplay, because that call creates
                // backendHelpers, and the own-user branch below uses backendHelpers right after.
                profile = p;
                resetDisplay(false, true); //Load profile
                if (isOwnUser) {
                    // Fills the edit grid cells with the profile's current images through the
                    // helper that resetDisplay just created.
                    backendHelpers.loadBackendImageInEdit(photoGrid_All, profile.images);
                    editAccounts.setBackground(GraphicalTools.applyColorOverlay(mContext, selectedColor, R.drawable.middle_empty_multibutton));
                    editAccounts.setTextColor(selectedColor);
                    // Each successful retrieval attaches fresh listeners, replacing the earlier
                    // ones on the same views.
                    editAccounts.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleSocialAccountEdit();
                        }
                    });
                    connectWithEdit_save.setTextColor(selectedColor);
                    connectWithEdit_save.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sends the four edited handles in the order Facebook, Snapchat,
                            // Twitter, Instagram. An IOException leaves the result null.
                            new AsyncTask<Void, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    Boolean b = null;
                                    try {
                                        b = new NetworkManager(false).updateSocialAccounts(mContext, connectWithEdit_Tv_Facebook.getText().toString(), connectWithEdit_Tv_Snapchat.getText().toString(), connectWithEdit_Tv_Twitter.getText().toString(), connectWithEdit_Tv_Instagram.getText().toString());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    return b;
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    // Both null (an IOException) and false count as failure. On
                                    // success, resetDisplay(true, false) starts a forced
                                    // retrieval, whose own onPostExecute rebuilds the links and
                                    // edit fields.
                                    if (result == null || !result) {
                                        Toast.makeText(mContext, R.string.error_occured_try_again, Toast.LENGTH_LONG).show();
                                    } else {
                                        resetDisplay(true, false);
                                        Toast.makeText(mContext, R.string.update_successful, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }.execute();
                            // Runs right after the task starts, not when it finishes, so the edit
                            // panel closes before the server answers.
                            toggleSocialAccountEdit();
                        }
                    });

                } else if (popupBarTitle != null) {
                    // Other users shown in a popup get a title of name and age; for example, name
                    // "X" and age 24 give "X, 24".
                    Log.d(TAG, "popupBarTitle != null, setting text to : " + p.name + ", " + p.age);
                    popupBarTitle.setText(p.name + ", " + p.age);
                }
                // The location row is hidden when the location object or its name is missing;
                // otherwise it is shown again, which undoes an earlier hide.
                if (profile.location == null || profile.location.name == null) {
                    from_layout.setVisibility(View.GONE);
                }
                else{
                    from_tv.setText(profile.location.name);
                    from_layout.setVisibility(View.VISIBLE);
                }
                // A missing school still keeps the row, with the not-defined text; only a missing
                // course hides its own line.
                if (profile.school == null || profile.school.name == null) {
                    univ_tv1.setText(R.string.not_defined);
                }
                else{
                    univ_tv1.setText(profile.school.name);
                }

                if (profile.course == null || profile.course.name == null) {
                    univ_tv2.setVisibility(View.GONE);
                }
                else{
                    univ_tv2.setText(profile.course.name);
                }
                // Checks the objects, not their names: a school present with a null name keeps the
                // row visible with the not-defined text.
                if (profile.school == null && profile.course == null) {
                    univ_layout.setVisibility(View.GONE);
                }
               // Language names are joined with ", " and nulls skipped; for example, names
               // English, null, French give "English, French".
               if (profile.languages != null && profile.languages.length > 0) {
                    lang_tv.setText(Joiner.on(", ").skipNulls().join(Profile.extractName(profile.languages)));
                }
                else{
                        lang_tv.setText(R.string.not_defined);
                        lang_layout.setVisibility(View.GONE);
                }
                // Default text in italics. When events exist the text is cleared and each Graph
                // request fills it in as it returns, so the names show up in arrival order rather
                // than array order.
                events_tv.setText(mContext.getText(R.string.profile_noevents));
                events_tv.setTypeface(null, Typeface.ITALIC);
                if (profile.fb_events != null && profile.fb_events.length > 0) {
                    events_tv.setText("");
                    for (int i = 0; i < profile.fb_events.length; i++) {
                        // One asynchronous Facebook Graph request per event id, using the active
                        // session; a failed or malformed response is sent to Crashlytics and
                        // leaves the text as it was.
                        new Request(Session.getActiveSession(), "/" + profile.fb_events[i], null, HttpMethod.GET, new Request.Callback() {
                            @Override
                            public void onCompleted(Response response) {
                                try {
                                    // Appends with a separator only when text is already there: ""
                                    // then "A" gives "A", and a second reply "B" gives "A, B".
                                    events_tv.setText(new StringBuilder()
                                            .append(events_tv.getText().toString().contentEquals("") ? "" : events_tv.getText().toString() + ", ")
                                            .append(response.getGraphObject().getInnerJSONObject().getString("name"))
                                            .toString());
                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                }
                            }
                        }).executeAsync();
                    }
                }
                // All four handles concatenated with nulls skipped, then trimmed. For example,
                // every handle null or blank gives "", which hides the whole connect-with section.
                String connectionsJoined = Joiner.on("").skipNulls().join(profile.facebook, profile.snapchat, profile.twitter, profile.instagram).trim();
                Log.d(TAG, "connectionsJoined = '" + connectionsJoined + "'");
                if (connectionsJoined.equals("") || connectionsJoined.isEmpty()) {
                    Log.d(TAG, "connectionsJoined - no third party connection");
                    connectWithTitle.setVisibility(View.GONE);
                    connectWithLayout.setVisibility(View.GONE);
                } else {
                    Log.d(TAG, "connectionsJoined = third party connections : '" + connectionsJoined + "'");
                    connectWithTitle.setVisibility(View.VISIBLE);
                    connectWithLayout.setVisibility(View.VISIBLE);
                    // Old icons are cleared first so that a repeat retrieval does not stack
                    // duplicate icons.
                    connectWithLayout.removeAllViewsInLayout();
                    // Icons are square at the dimension resource's size, with 5-pixel side
                    // margins, since setMargins takes pixels.
                    int iconSize = (int) mContext.getResources().getDimension(R.dimen.profilehelpers_social_icon_size);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
                    layoutParams.setMargins(5, 0, 5, 0);
                    // Each icon is added only for a non-blank handle, in the order Instagram,
                    // Twitter, Snapchat, Facebook.
                    if (profile.instagram != null && !profile.instagram.trim().isEmpty()) {
                        ImageView instaImg = GraphicalTools.applyColorOverlay(mContext, new ImageView(mContext), selectedColor, R.drawable.instagram_icon);
                        instaImg.setLayoutParams(layoutParams);
                        instaImg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is
                                // not an Activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // The handle is read from profile when tapped, so a later
                                // retrieval that replaces profile changes the link target.
                                intent.setData(Uri.parse("http://instagram.com/" + profile.instagram));
                                mContext.startActivity(intent);
                            }
                        });
                        connectWithLayout.addView(instaImg);
                    }
                    if (profile.twitter != null && !profile.twitter.trim().isEmpty()) {
                        ImageView twitterImg = GraphicalTools.applyColorOverlay(mContext, new ImageView(mContext), selectedColor, R.drawable.twitter_icon);
                        twitterImg.setLayoutParams(layoutParams);
                        twitterImg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Twitter links are built with the "#!/" path form before the
                                // handle.
                                intent.setData(Uri.parse("http://twitter.com/#!/" + profile.twitter));
                                mContext.startActivity(intent);
                            }
                        });
                        connectWithLayout.addView(twitterImg);
                    }
                    if (profile.snapchat != null && !profile.snapchat.trim().isEmpty()) {
                        ImageView snapImg = GraphicalTools.applyColorOverlay(mContext, new ImageView(mContext), selectedColor, R.drawable.snapchat_icon);
                        snapImg.setLayoutParams(layoutParams);
                        snapImg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Snapchat has no web link here: the handle is copied to the
                                // clipboard and a toast tells the user.
                                ClipboardManager _clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                _clipboard.setText(profile.snapchat);
                                Toast.makeText(mContext, R.string.profile_connectwith_snapchat_toast, Toast.LENGTH_LONG).show();
                            }
                        });
                        connectWithLayout.addView(snapImg);
                    }
                    if (profile.facebook != null && !profile.facebook.trim().isEmpty()) {
                        ImageView fbImg = GraphicalTools.applyColorOverlay(mContext, new ImageView(mContext), selectedColor, R.drawable.facebook_icon);
                        fbImg.setLayoutParams(layoutParams);
                        fbImg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.parse("http://facebook.com/" + profile.facebook));
                                mContext.startActivity(intent);
                            }
                        });
                        connectWithLayout.addView(fbImg);
                    }
                }
                // Rebuilds the interview list from the newly loaded answers.
                resetInterview();
            } else {
                Log.e(TAG, "Error in AsyncTask 'profileRetrieval'");
                // On failure the overlay stays visible and its animation is replaced by a retry
                // button that starts a new task with the same force flag and id.
                loadingLayout.removeAllViewsInLayout();
                TextView retry = new TextView(mContext);
                retry.setBackground(GraphicalTools.applyColorOverlay(mContext, selectedColor, R.drawable.middle_empty_multibutton));
                retry.setText(R.string.retry);
                retry.setPadding(10, 10, 10, 10);
                retry.setTextAppearance(mContext, R.style.Heyyy_TextAppearance);
                retry.setTextColor(selectedColor);
                retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ProfileRetrievalTask(force).execute(userId);
                    }
                });
                loadingLayout.addView(retry);
            }
        }
    }

    /**
     * Switches to the About me page only from Interview, or restyles it when forced. A forced call
     * does not flip the pages, because resetDisplay uses it only to recolour the current tab. For
     * example, with currentSelect at -1, the flipper is still on its first child.
     */
    private void selectAboutMe(boolean force) {
        if (currentSelect == 1 || force) {
            currentSelect = 0;
            // The About me pair comes first and the Interview pair second; selectInterview passes
            // them swapped.
            GraphicalTools.coupleHighlighting(mContext.getResources().getColor(R.color.heyyy_text_default), mParameter.UserInterface_getColor(), tabs_aboutme_tv, tabs_aboutme_under, tabs_interview_tv, tabs_interview_under);
            mViewFlipper.setInAnimation(mContext, R.anim.slide_in_from_left);
            mViewFlipper.setOutAnimation(mContext, R.anim.slide_out_to_right);
            if (!force) {
                mViewFlipper.showPrevious();
            }
            // Each tab switch goes back to the top of the shared scroll view.
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Mirror of selectAboutMe: it acts only from About me, or when forced, and flips forward only
     * when not forced.
     */
    private void selectInterview(boolean force) {
        if (currentSelect == 0 || force) {
            currentSelect = 1;
            GraphicalTools.coupleHighlighting(mContext.getResources().getColor(R.color.heyyy_text_default), mParameter.UserInterface_getColor(), tabs_interview_tv, tabs_interview_under, tabs_aboutme_tv, tabs_aboutme_under);
            mViewFlipper.setInAnimation(mContext, R.anim.slide_in_from_right);
            mViewFlipper.setOutAnimation(mContext, R.anim.slide_out_to_left);
            if (!force) {
                mViewFlipper.showNext();
            }
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Needs profile to be non-null. It builds a new adapter each time; qaList is null for other
     * users, which only matters in edit mode.
     */
    private void resetInterview() {
            if ((profile.answers != null) && (profile.answers.length > 0)) {
                Log.d(TAG, "Going to load " + profile.answers.length + " Q/A in the listview");
                // Resets the list position to the first row before the new adapter is set.
                interviewListView.setSelection(0);
                interviewListView.setVisibility(View.VISIBLE);
                interviewTv.setVisibility(View.GONE);
                interviewAdapter = new InterviewAdapter(mContext, R.layout.fragment_profilehelpers_listview_item, profile.answers, qaList);
                interviewListView.setAdapter(interviewAdapter);
            } else {
                // With no answers the own user is asked to edit, while others see a "no questions"
                // message instead of an empty list.
                if (isOwnUser) interviewTv.setText(R.string.profile_interview_shouldedit);
                else interviewTv.setText(R.string.profile_interview_no_question);
                interviewListView.setVisibility(View.GONE);
                interviewTv.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The two flags are independent. A network refresh starts a forced retrieval whose success
         * calls resetDisplay(false, true) itself; a display refresh re-tints everything with the
         * stored colour. It also runs from getView before any profile exists, hence the null
         * checks below.
         */
        public void resetDisplay ( boolean forceNetworkRefresh, boolean forceDisplayRefresh){
        Log.d(TAG, "resetDisplay, forceNetworkRefresh = " + forceNetworkRefresh + ", forceDisplayRefresh = " + forceDisplayRefresh);
        if (forceNetworkRefresh) new ProfileRetrievalTask(true).execute(id);
            if (forceDisplayRefresh) {
                // Read again so a colour changed in settings applies on the next display refresh.
                selectedColor = mParameter.UserInterface_getColor();
                GraphicalTools.applyColorOverlay(mContext, from_iv, selectedColor, R.drawable.from_icon, PorterDuff.Mode.SRC_ATOP);
                GraphicalTools.applyColorOverlay(mContext, univ_iv, selectedColor, R.drawable.university_icon, PorterDuff.Mode.SRC_ATOP);
                GraphicalTools.applyColorOverlay(mContext, lang_iv, selectedColor, R.drawable.languages_icon, PorterDuff.Mode.SRC_ATOP);
                GraphicalTools.applyColorOverlay(mContext, events_iv, selectedColor, R.drawable.events_icon, PorterDuff.Mode.SRC_ATOP);
                for (TextView t : new TextView[]{from_tv, events_tv, lang_tv, univ_tv1, univ_tv2}) {
                    t.setTextColor(selectedColor);
                }
                // -1 and 0 both select About me, so the first display highlights that tab.
                if (currentSelect < 1) {
                    selectAboutMe(true);
                } else {
                    selectInterview(true);
                }
                // The grid exists only for the own user. A cell with exactly one child is treated
                // as a text placeholder and its text is tinted.
                if (photoGrid_All != null) {
                    for (RelativeLayout s : photoGrid_All) {
                        s.setBackground(GraphicalTools.applyColorOverlay(mContext, selectedColor, R.drawable.rectangle));
                        if (s.getChildCount() == 1) {
                            ((TextView) s.getChildAt(0)).setTextColor(selectedColor);
                        }
                    }
                }
                // Recolours the progress indicators beside the photo flipper.
                if (photosProgressLayout != null) {
                    for (int i = 0; i < photosProgressLayout.getChildCount(); i++) {
                        ImageView v = (ImageView) photosProgressLayout.getChildAt(i);
                        GraphicalTools.applyColorOverlay(v, selectedColor);
                    }
                }
                // Tints the social icons already in the connect-with row without rebuilding them.
                for (int i = 0; i < connectWithLayout.getChildCount(); i++) {
                    ImageView img = ((ImageView) connectWithLayout.getChildAt(i));
                    GraphicalTools.applyColorOverlay(img, selectedColor);
                }
                interviewTv.setTextColor(selectedColor);
                if (interviewAdapter != null) {
                    // reset recomputes the row colours, and setting the list's own adapter again
                    // makes it rebuild its rows with them.
                    synchronized (interviewAdapter) {
                        interviewAdapter.reset();
                        interviewAdapter.notifyAll();
                        interviewListView.setAdapter(interviewListView.getAdapter());
                    }
                }
                // Photos are reloaded only once a profile is known. A new BackendHelpers replaces
                // the previous one, and later grid and dialog calls go to it.
                if (profile != null) {
                    backendHelpers = new BackendHelpers(mContext);
                    backendHelpers.loadBackendImages(photosViewFlipper, photosProgressLayout, Profile.extractName(profile.images));
                }
                if (isOwnUser) {

                    connectWithEdit_Instagram.setImageDrawable(GraphicalTools.applyColorOverlay(mContext, selectedColor, R.drawable.instagram_icon));
                    connectWithEdit_Twitter.setImageDrawable(GraphicalTools.applyColorOverlay(mContext, selectedColor, R.drawable.twitter_icon));
                    connectWithEdit_Snapchat.setImageDrawable(GraphicalTools.applyColorOverlay(mContext, selectedColor, R.drawable.snapchat_icon));
                    connectWithEdit_Facebook.setImageDrawable(GraphicalTools.applyColorOverlay(mContext, selectedColor, R.drawable.facebook_icon));
                    editAccounts.setBackground(GraphicalTools.applyColorOverlay(mContext, selectedColor, R.drawable.middle_empty_multibutton));
                    editAccounts.setTextColor(selectedColor);
                    // The save text's current colour is compared with the gray value.
                    if (connectWithEdit_save.getCurrentTextColor() != mContext.getResources().getColor(android.R.color.darker_gray)) { //Valider reste grisée avant les modif / toggle
                        connectWithEdit_save.setTextColor(selectedColor);
                    }
                    // The edit fields are overwritten from the loaded profile on every display
                    // refresh, so text typed but not saved is replaced.
                    if (profile != null) {
                        connectWithEdit_Tv_Instagram.setText(profile.instagram);
                        connectWithEdit_Tv_Twitter.setText(profile.twitter);
                        connectWithEdit_Tv_Facebook.setText(profile.facebook);
                        connectWithEdit_Tv_Snapchat.setText(profile.snapchat);
                    }
                }
            }
        }

        /**
         * Flips edit mode on or off based on the current flag.
         */
        public void triggerEditMode () {
            triggerEditMode(!editModeTriggered);
        }

        /**
         * Hands the chosen Facebook photo and its grid position to backendHelpers, then uploads
         * the resulting grid at once. backendHelpers exists only after a profile has loaded.
         */
        public void onDialogPhotoSelected (String facebookPhotoId, String
        facebookPhotoUrl,int position){
            backendHelpers.onDialogPhotoSelected(facebookPhotoId, facebookPhotoUrl, position);
            triggerProfilePhotoUpdater();
        }

        /**
         * The layout array goes to the task, but the ids it uploads come from the static
         * photoGrid_photosId.
         */
        public void triggerProfilePhotoUpdater () {
            new ProfilePhotoUpdater().execute(photoGrid_All);
        }

        /**
         * Uploads the grid's photo ids, then, on success, fetches the own profile again with a
         * forced load and redraws the screen.
         */
        private class ProfilePhotoUpdater extends AsyncTask<RelativeLayout[], Void, Boolean> {
            @Override
            protected Boolean doInBackground(RelativeLayout[]... params) {
                RelativeLayout[] photosLayout = params[0];
                java.util.List<String> photosId = new java.util.ArrayList<String>();
                // Collects the non-null slots in index order; for example, {a, null, b, null,
                // null} gives [a, b].
                for (int i = 0; i < photoGrid_photosId.length; i++) {
                    if (photoGrid_photosId[i] != null) {
                        photosId.add(photoGrid_photosId[i]);
                    }
                }
                Log.d(TAG, "ProfilePhotoUpdater, got total of " + photosId.size() + " photos IDs (" + photosLayout.length + " in photo layout");
                Boolean b = null;
                try {
                    b = new NetworkManager(false).updatePhotos(mContext, photosId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return b;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Log.d(TAG, "ProfilePhotoUpdate - onPostExecute : " + result);
                // null means the upload threw an IOException; it and false both lead to the same
                // failure toast.
                if (result == null) {
                    Toast.makeText(mContext, "Photo update unsucessful", Toast.LENGTH_LONG).show();
                } else {
                    if (result) {
                        Toast.makeText(mContext, "Photo update successful", Toast.LENGTH_LONG).show();
                        // A second background task fetches the own profile with a forced load so
                        // the display matches what the server stored.
                        new AsyncTask<Void, Void, Profile>() {

                            @Override
                            protected Profile doInBackground(Void... params) {
                                Profile myProfile = null;
                                try {
                                    myProfile = new NetworkManager(false).getMyProfile(mContext, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return myProfile;
                            }

                            @Override
                            protected void onPostExecute(Profile p) {
                                // If the reload fails, the old profile and display stay with no
                                // message.
                                if (p != null) {
                                    Log.d(TAG, "ProfilePhotoUpdate - onPostExecute of onPostExecute");
                                    profile = p;
                                    resetDisplay(false, true);
                                }
                            }
                        }.execute();
                    } else {
                        Toast.makeText(mContext, "Photo update unsucessful", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        /**
         * Shows or hides the edit views for the own user. The flag changes before the profile
         * check, so when no profile exists yet the flag still flips even though only a toast
         * appears.
         */
        private void triggerEditMode ( boolean enabled){
            Log.d(TAG, "triggerEditMode : " + enabled);
            editModeTriggered = enabled;
            if (profile == null) {
                Crashlytics.log(Log.DEBUG, TAG, "Profile not ready in triggerEditMode");
                Toast.makeText(mContext, "Profile not ready yet", Toast.LENGTH_SHORT).show();
            } else {
                if (enabled) {
                    // Edit mode swaps the photo viewer for the grid, sets the Profile fragment's
                    // title and Done button, and hides the read-only social links.
                    photosGridLayout.setVisibility(View.VISIBLE);
                    photoRootLayout.setVisibility(View.GONE);
                    com.ixravan.heyyy.Fragments.Profile.barTitle.setText(R.string.profile_edit_mode);
                    com.ixravan.heyyy.Fragments.Profile.barDone.setVisibility(View.VISIBLE);
                    followMeOn.setVisibility(View.VISIBLE);
                    description.setVisibility(View.VISIBLE);
                    connectWithLayout.setVisibility(View.GONE);
                    connectWithTitle.setVisibility(View.GONE);
                    scrollView.scrollTo(0, 0);
                    try {
                        // If answers or qaList is null, this log line throws, the catch shows the
                        // error toast, and the list views keep their previous state.
                        Crashlytics.log(Log.DEBUG, TAG, "interviewAdapter null ? " + (interviewAdapter == null ? "true" : "false, profile.answers length = " + profile.answers.length + ", qaList length = " + qaList.size()));
                        if (interviewAdapter == null) {
                            // Built here when none exists, for example when the profile had no
                            // answers, so that edit mode can list unanswered questions.
                            interviewAdapter = new InterviewAdapter(mContext, R.layout.fragment_profilehelpers_listview_item, profile.answers, qaList);
                            interviewListView.setAdapter(interviewAdapter);
                        }
                        interviewListView.setVisibility(View.VISIBLE);
                        interviewTv.setVisibility(View.GONE);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        Log.e(TAG, "Exception in getView", e);
                        Toast.makeText(mContext, R.string.error_occured_try_again, Toast.LENGTH_LONG).show();
                    }
                } else {
                    photosGridLayout.setVisibility(View.GONE);
                    photoRootLayout.setVisibility(View.VISIBLE);
                    // Leaving edit mode puts back the cached own-profile name as the fragment
                    // title, or clears it when no cached profile exists.
                    com.ixravan.heyyy.Fragments.Profile.barTitle.setText(NetworkManager.profile == null ? null : NetworkManager.profile.name);
                    com.ixravan.heyyy.Fragments.Profile.barDone.setVisibility(View.GONE);
                    followMeOn.setVisibility(View.GONE);
                    description.setVisibility(View.GONE);
                    connectWithLayout.setVisibility(View.VISIBLE);
                    connectWithTitle.setVisibility(View.VISIBLE);
                    // Also closes the social-account editor panel in case it was left open.
                    connectWithEditLayout.setVisibility(View.GONE);
                    if (profile != null) {
                        // resetInterview builds a new adapter, and the toggle at the end of this
                        // method runs on that new one.
                        resetInterview();
                    }
                }
                // Runs in both branches so the list is redrawn with the new edit flag; getCount
                // and getView both read editModeTriggered. The adapter is missing when it could
                // not be built, for example without answers.
                if (interviewAdapter != null)
                    interviewAdapter.toggleEditMode();
            }
        }

        /**
         * Swaps the photo grid and the social-account editor. It relies on views bound only for
         * the own user.
         */
        private void toggleSocialAccountEdit () {
            socialAccountEditTriggered = !socialAccountEditTriggered;
            if (socialAccountEditTriggered) {
                photosGridLayout.setVisibility(View.GONE);
                connectWithEditLayout.setVisibility(View.VISIBLE);
            } else {
                connectWithEditLayout.setVisibility(View.GONE);
                photosGridLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Serves the interview list. In view mode there is one row per answer. In edit mode the
         * count is qaList.size(): the existing answers come first, then the questions not yet
         * answered. For example, 5 questions with 2 answered give 5 rows, where rows 2 to 4 show
         * entries 0 to 2 of qaListWithoutExisting.
         */
        public class InterviewAdapter extends ArrayAdapter<Profile.Answer> {
            private final Context mContext;
            private final Profile.Answer answers[];
            private final int layoutResourceId;
            private final List<QA> qaList;
            private final List<QA> qaListWithoutExisting;
            /**
             * Two alternating row colours: the chosen colour at 30% opacity, then white.
             */
            private int[] rowBgColors;

            /**
             * Recomputes the row colours from the current preference so a colour change appears on
             * the next redraw.
             */
            public void reset() {
                rowBgColors = new int[]{GraphicalTools.adjustAlpha(new ParametersManager(mContext).UserInterface_getColor(), 0.3f), mContext.getResources().getColor(android.R.color.white)};
            }

            public InterviewAdapter(Context context, int resource, Profile.Answer[] objects, List<QA> qaList) {
                super(context, resource, objects);
                this.mContext = context;
                answers = objects;
                layoutResourceId = resource;
                this.qaList = qaList;
                rowBgColors = new int[]{GraphicalTools.adjustAlpha(new ParametersManager(mContext).UserInterface_getColor(), 0.3f), mContext.getResources().getColor(android.R.color.white)};
                qaListWithoutExisting = new ArrayList<QA>();
                // Keeps each question whose id matches no answer's question id, ignoring case.
                // With a null qaList the list stays empty.
                if (qaList != null) {
                    for (QA q : qaList) {
                        boolean found = false;
                        if (answers != null) {
                            for (Profile.Answer a : answers) {
                                if (a.question._id.equalsIgnoreCase(q._id)) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (found == false) {
                            qaListWithoutExisting.add(q);
                        }
                    }
                }
            }

            /**
             * Reads the outer editModeTriggered, so the count changes as soon as the flag flips;
             * the list learns of it only through toggleEditMode or a new adapter.
             */
            @Override
            public int getCount() {
                return (editModeTriggered ? qaList.size() : answers.length);
            }


            /**
             * Recomputes the colours and notifies the list so rows are rebuilt with the current
             * edit flag. Errors are logged rather than thrown.
             */
            public void toggleEditMode() {
                try {
                    synchronized (this) {
                        reset();
                        notify();
                        notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    Crashlytics.log(Log.ERROR, TAG, "toggleEditMode : " + ex.getMessage());
                    Log.e(TAG, "toggleEditMode : " + ex.getMessage(), ex);
                }
            }

            /**
             * Every call inflates a new row, so nothing carries over from a recycled row. Existing
             * answers use the profile's first photo as a thumbnail; in edit mode each row opens
             * the interview picker.
             */
            @Override
            public View getView(int position, View cView, ViewGroup parent) {
                LayoutInflater inflater = LayoutInflater.from(mContext.getApplicationContext());
                final View result = inflater.inflate(layoutResourceId, parent, false);
                // Even positions get the tinted colour and odd ones white; the same index is
                // passed to the rounded transform.
                final int colorPos = position % rowBgColors.length;
                try {
                    result.setBackgroundColor(rowBgColors[colorPos]);
                    TextView questionTv = ((TextView) result.findViewById(R.id.fragment_profilehelpers_listview_item_question));
                    TextView answer1Tv = (TextView) result.findViewById(R.id.fragment_profilehelpers_listview_item_answer1);
                    TextView answer2Tv = (TextView) result.findViewById(R.id.fragment_profilehelpers_listview_item_answer2);
                    ImageView profileImg = (ImageView) result.findViewById(R.id.fragment_profilehelpers_listview_item_img);
                    // Existing answers first; in edit mode, unanswered questions follow them
                    if (!editModeTriggered || (editModeTriggered && position < answers.length)) {
                        // Any part of an answer may be null; missing parts leave that text view at
                        // its layout default.
                        Profile.Answer answer = answers[position];
                        if (answer != null) {
                            if (answer.question != null && answer.question.question != null) {
                                questionTv.setText(answer.question.question);
                            }
                            questionTv.setTextColor(selectedColor);
                            if (answer.answer != null && answer.answer.answer != null) {
                                answer1Tv.setText(answer.answer.answer);
                            }
                            answer1Tv.setVisibility(View.VISIBLE);
                            answer1Tv.setTextColor(mContext.getResources().getColor(android.R.color.black));
                            if (answer.custom_answer != null) {
                                answer2Tv.setText(answer.custom_answer);
                            }
                        }
                        // The thumbnail is the displayed profile's first image, loaded by Ion with
                        // a fade-in and a rounded transform.
                        if (profile.images.length > 0) {
                            Ion.with(profileImg).placeholder(R.drawable.basic_rectangle).animateIn(android.R.anim.fade_in)
                                    .transform(GraphicalTools.getRoundedTransform(50, 2, (colorPos))).load(NetworkManager.getPhotoDownloadUrl(profile.images[0].name));
                        }
                        // The tag records which kind of row this is so the click listener can
                        // build the right picker arguments.
                        result.setTag(answer);
                    } else if (editModeTriggered && position >= answers.length) {
                        // Offset past the answers: with 2 answers, position 3 maps to entry 1 of
                        // qaListWithoutExisting.
                        QA q = qaListWithoutExisting.get(position - answers.length);
                        questionTv.setText(q.question);
                        answer1Tv.setVisibility(View.GONE);
                        answer2Tv.setText(mContext.getText(R.string.profile_interview_no_answer_yet));
                        GraphicalTools.applyColorOverlay(mContext, profileImg, selectedColor, R.drawable.heyyy_logo_rounded);
                        result.setTag(q);
                    }
                    if (editModeTriggered) {
                        // Rows are clickable only in edit mode; otherwise the listener is cleared.
                        result.setClickable(true);
                        result.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Object tag = result.getTag();
                                Bundle args = new Bundle();
                                // A new question sends only its id and text. An existing answer
                                // also sends the chosen answer id, or null, and the custom text.
                                if (tag instanceof QA) {
                                    QA qa = (QA) tag;
                                    args.putString(ProfileInterviewPicker.KEY_QUESTION_ID, qa._id);
                                    args.putString(ProfileInterviewPicker.KEY_QUESTION_TXT, qa.question);
                                } else if (tag instanceof Profile.Answer) {
                                    Profile.Answer pa = (Profile.Answer) tag;
                                    args.putString(ProfileInterviewPicker.KEY_QUESTION_ID, pa.question._id);
                                    args.putString(ProfileInterviewPicker.KEY_QUESTION_TXT, pa.question.question);
                                    args.putString(ProfileInterviewPicker.KEY_ANSWER_ID, pa.answer == null ? null : pa.answer._id);
                                    args.putString(ProfileInterviewPicker.KEY_CUSTOM_ANSWER_TXT, pa.custom_answer);
                                }
                                ProfileInterviewPicker picker = new ProfileInterviewPicker();
                                picker.setArguments(args);
                                // Shown through MainActivity's static fragment manager under a
                                // fixed tag.
                                picker.show(MainActivity.fragmentManager, "ProfileInterviewPicker");
                            }
                        });
                    } else {
                        result.setOnClickListener(null);
                        result.setClickable(false);
                    }
                } catch (Exception ex) {
                    // An error while filling a row is logged and shown as a toast, and the row is
                    // still returned, partly filled.
                    Crashlytics.log(Log.ERROR, TAG, "Exception in getView :\n" + ex.getMessage());
                    Log.e(TAG, "Exception in getView", ex);
                    Toast.makeText(mContext, R.string.error_occured_try_again, Toast.LENGTH_LONG).show();
                }
                return result;
            }

        }

        ////////////////Pop up
        private View[] oldActionBar;
        /**
         * Set only by showPopup; ProfileRetrievalTask writes the name and age into it for other
         * users.
         */
        TextView popupBarTitle = null;
        private Toolbar mtActionBar;
        /**
         * Set by showPopup; changes how getView binds the photos and what the last back step does.
         */
        boolean embeddedMode = false;
        View.OnClickListener onDonePressed;

        /**
         * Shows this profile in MainActivity's popup container and swaps the toolbar contents for
         * a popup bar. Both the Done button and a photo tap call onBackKeyPressed.
         */
        public void showPopup(String barTitle) {
            // getView reads embeddedMode and onDonePressed, so both are set before the view is
            // built.
            embeddedMode = true;
            onDonePressed = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "showPopup - Done clicked");
                    onBackKeyPressed();
                }
            };
            // Any earlier popup content is removed before the new view is added.
            if (MainActivity.profilePop.getChildCount()>0){
                MainActivity.profilePop.removeAllViewsInLayout();
            }
            MainActivity.profilePop.addView(getView(MainActivity.profilePop));
            MainActivity.profilePop.setVisibility(View.VISIBLE);
            // The toolbar's children are saved before they are removed so onBackKeyPressed can put
            // them back in the same order.
            oldActionBar = new View[mtActionBar.getChildCount()];
            for (int i = 0; i < mtActionBar.getChildCount(); i++) {
                oldActionBar[i] = mtActionBar.getChildAt(i);
            }
            View barView = LayoutInflater.from(mContext).inflate(R.layout.bar_profile_popup, null);
            barView.setLayoutParams(new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT));
            // getView has already run resetDisplay, so selectedColor holds the current preference
            // colour here.
            barView.setBackgroundColor(selectedColor);
            popupBarTitle = (TextView) barView.findViewById(R.id.bar_profile_popup_title);
            popupBarTitle.setText(barTitle);
            barView.findViewById(R.id.bar_profile_popup_done).setOnClickListener(onDonePressed);
            mtActionBar.removeAllViewsInLayout();
            mtActionBar.addView(barView);
        }

    /**
     * Undoes one level per call, in a fixed order: social-account editor, edit mode, Interview
     * tab, then the popup itself. It returns false only when nothing was undone. For example, a
     * popup on the Interview tab needs two presses: one to reach About me and one to close.
     */
    public boolean onBackKeyPressed() {
        Log.d(TAG, "onBackKeyPressed");
        boolean updated = true;
        if (socialAccountEditTriggered) {
            toggleSocialAccountEdit();
        } else if (editModeTriggered) {
            triggerEditMode();
        } else if (currentSelect == 1) {
            selectAboutMe(false);
        } else if (embeddedMode) {
            MainActivity.profilePop.removeAllViewsInLayout();
            MainActivity.profilePop.setVisibility(View.GONE);
            mtActionBar.removeAllViewsInLayout();
            // The saved toolbar children are put back at their original indices.
            for (int i = 0; i < oldActionBar.length; i++) mtActionBar.addView(oldActionBar[i], i);
        } else {
            updated = false;
        }
        return updated;
    }
}
