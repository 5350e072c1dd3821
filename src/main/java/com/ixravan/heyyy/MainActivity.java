/*
 * Hosts the app's four pages in a ViewPager and coordinates them through static state. The adapter
 * builds each page with its toolbar layout and title and records it in fragmentHistory. Page
 * changes call the new page's onStart so the toolbar matches. goNext and goPrevious step the
 * pager, called from the toolbar icons and from back handling, while color changes fan out to
 * every recorded page. Back presses go to the current page first, otherwise move toward page 2,
 * and on page 2 finish after a confirming second press.
 */
package com.ixravan.heyyy;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.ixravan.heyyy.Fragments.FragmentInterface;
import com.ixravan.heyyy.Fragments.Heyyy;
import com.ixravan.heyyy.Fragments.Matches;
import com.ixravan.heyyy.Fragments.Profile;
import com.ixravan.heyyy.Fragments.Settings;
import com.ixravan.heyyy.Utils.FacebookPhotoPicker;
import com.ixravan.heyyy.Utils.GcmManager;
import com.ixravan.heyyy.Utils.LocationHelpers;
import com.ixravan.heyyy.Utils.ParametersManager;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends ActionBarActivity implements Settings.OnSettingsInteractionListener, FacebookPhotoPicker.FacebookPhotoPickerListener {
    private static final String TAG = "MainActivity";
    public static ViewPager mViewPager;
    public static Toolbar tActionBar;
    public static ActionBar mActionBar;
    public static FragmentManager fragmentManager;
    public static android.support.v4.app.FragmentManager supportFragmentManager;
    public static RelativeLayout profilePop;
    public static SystemBarTintManager tintManager;
    AppSectionsPagerAdapter mAppSectionsPagerAdapter;

    /**
     * Holds one entry per pager position, filled in instantiateItem. It is created only once per
     * process, and a recreated activity's restored pages replace the old entries.
     */
    public static FragmentInterface[] fragmentHistory = null;
    /**
     * Starts at 2, the Heyyy page in getItem; static, so a recreated activity reopens the last
     * page.
     */
    public static int currentFragment = 2;
    private static int totalFragment = 4;
    /**
     * Keeps GCM registration to once per process.
     */
    private static boolean registrationDone = false;
    private LocationHelpers locationHelpers;
    public static Context mContext;
    /**
     * One-shot hook: the next back press runs it and clears it instead of normal handling.
     */
    public static Runnable onBackPressedRun = null;
    /**
     * Counts back presses on page 2; see aboutToFinish.
     */
    int finishAttempts = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        Log.d(TAG, "onCreate");

        // Static so goNext, goPrevious and the page listener can use it without an instance.
        mContext = this;
        if (fragmentHistory == null) {
            fragmentHistory = new FragmentInterface[totalFragment];
        }

        setContentView(R.layout.activity_main);

        // Translucent status bar from API 19, tinted below with the saved UI color.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        tActionBar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(tActionBar);
        mActionBar = getSupportActionBar();
        tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setTintColor(new ParametersManager(mContext).UserInterface_getColor());

        supportFragmentManager = getSupportFragmentManager();
        fragmentManager = getFragmentManager();
        // Create the adapter that will return a fragment for each of the
        // primary sections of the app.
        mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(supportFragmentManager);
        // Set up the ViewPager, attaching the adapter.

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mAppSectionsPagerAdapter);
        // From page 2, pages 0 to 3 are all within two positions and stay alive; from page 0, page
        // 3 falls outside the limit.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "mViewPager, setOnPageChangeListener, position = "+position);
                currentFragment = position;

                // Pages not yet built have no entry, so only recorded pages get onStart and redraw
                // the toolbar.
                if (fragmentHistory[position] != null) {
                    fragmentHistory[position].onStart(mContext, mActionBar, tActionBar);
                }
            }
        });

        mViewPager.setCurrentItem(currentFragment);

        locationHelpers = new LocationHelpers(mContext);
        ParametersManager pManager = new ParametersManager(mContext);
        // GCM registration runs only once a token is stored.
        if (pManager.getToken() != null) {
            registerAndroidId();
        }
        profilePop = (RelativeLayout) findViewById(R.id.profilePop);
    }

    private void registerAndroidId() {
        if (!registrationDone) {
            registrationDone = true;
            new GcmManager(mContext).register();
        }
    }

    @Override
    public void onColorChanged(int color) {
        Log.d(TAG, "onColorChanged");

        // Entries stay null for pages never instantiated; those are skipped.
        for(FragmentInterface f : fragmentHistory) {
            if (f != null) {
                f.onColorChanged(color);
            }
        }
    }

    @Override
    public void onDialogPhotoSelected(String facebookPhotoId, String facebookPhotoUrl, int position) {
        Profile.profileHelpers.onDialogPhotoSelected(facebookPhotoId, facebookPhotoUrl, position);
    }

    public class AppSectionsPagerAdapter extends FragmentPagerAdapter {

        public AppSectionsPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            FragmentInterface fragment = null;

            Bundle args = new Bundle();
            int layoutId = 0;
            int titleStringId = 0;

            // Only positions 0 to 3 set a fragment; any other leaves fragment null and
            // setArguments throws, and getCount keeps the pager to these four.
            switch(position) {
                case 0:
                    layoutId = R.layout.bar_settings;
                    titleStringId = R.string.settings_title;
                    fragment = new Settings();
                    break;
                case 1:
                    layoutId = R.layout.bar_profile;
                    titleStringId = R.string.profile_title;
                    fragment = new Profile();
                    break;
                case 2:
                    layoutId = R.layout.bar_heyyy;
                    titleStringId = R.string.heyyy_title;
                    fragment = new Heyyy();
                    break;
                case 3:
                    layoutId = R.layout.bar_matches;
                    titleStringId = R.string.matches_title;
                    fragment = new Matches();
                    break;
            }

            args.putInt(FragmentInterface.BUNDLE_KEY_CUSTOM_LAYOUT_ID, layoutId);
            args.putInt(FragmentInterface.BUNDLE_KEY_TITLE_STRING_ID, titleStringId);
            // Arguments must be set before onStart below, since Heyyy's onStart reads them.
            fragment.setArguments(args);

            //this is the trick to have the first fragments init sequence
            if(position == currentFragment) {
                fragment.onStart(mContext, mActionBar, tActionBar);
            }
            // Recorded here as well as in instantiateItem; both store the same position's page.
            fragmentHistory[position] = fragment;
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A recreated activity gets its pages back from the fragment manager without getItem,
            // so each page is recorded here too.
            fragmentHistory[position] = (FragmentInterface) super.instantiateItem(container, position);
            return fragmentHistory[position];
        }

        @Override
        public int getCount() {
            return totalFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // One-based, for example position 0 gives "Section 1".
            return "Section " + (position + 1);
        }
    }

    public static void goNext() {
        // Leaving Settings while Settings.modificationMade is set starts the filter update task
        // before moving on.
        if (mViewPager.getCurrentItem() == 0 && Settings.modificationMade) {
            new Settings.SettingsFilterUpdateTask(mContext).execute();
        }
        profilePop.setVisibility(View.GONE);
        // Counts from the pager's actual item rather than the stored currentFragment;
        // onPageSelected sets the same value once the page changes.
        currentFragment = mViewPager.getCurrentItem() + 1;
        mViewPager.setCurrentItem(currentFragment, true);
    }

    public static void goPrevious() {
        // For example, from page 3 this sets currentFragment to 2 and smooth-scrolls there.
        currentFragment = mViewPager.getCurrentItem() - 1;
        mViewPager.setCurrentItem(currentFragment, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location updates and Facebook app events run only while the activity is resumed, paired
        // with onPause.
        locationHelpers.startLocationUpdates();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationHelpers.stopLocationUpdates();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        if (onBackPressedRun != null) {
            onBackPressedRun.run();
            onBackPressedRun = null;
        } else {
            // The page gets the first chance to consume the press; a missing entry is logged and
            // the press ignored.
            FragmentInterface currentFragmentInterface = fragmentHistory[currentFragment];
            if(currentFragmentInterface == null) {
                Crashlytics.log(Log.ERROR, TAG, "onBackPressed - currentFragmentInterface null with position "+currentFragment);

            } else {
                boolean onBackPressedResult = currentFragmentInterface.onBackPressed();
                Log.d(TAG, "onBackPressed result = "+onBackPressedResult);

                //We don't need to go back in pager
                if (onBackPressedResult) {
                    return;
                } else {
                    // Unconsumed presses move toward page 2: from 3 back to 2, and from 0 or 1
                    // forward one page, so Settings at 0 goes to 1; on page 2 the activity may
                    // finish.
                    if (currentFragment > 2) {
                        goPrevious();
                    } else if (currentFragment < 2) {
                        goNext();
                    } else {
                        aboutToFinish();
                    }
                }
            }
        }
    }

    private void aboutToFinish() {
        // The first call shows a toast and sets the counter to 1; the next call that reaches here
        // resets it and finishes the activity.
        if (finishAttempts > 0) {
            finishAttempts = 0;
            finish();
        } else {
            finishAttempts++;
            Toast.makeText(mContext, R.string.press_again_to_finish, Toast.LENGTH_LONG).show();
        }
    }
}
