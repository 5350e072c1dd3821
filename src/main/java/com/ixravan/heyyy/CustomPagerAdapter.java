/*
 * Maps pager positions to new page fragments, tags each with its position under ARG_POSITION and
 * returns it as a FragmentInterface, while getCount reports four pages to the pager.
 */
package com.ixravan.heyyy;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ixravan.heyyy.Fragments.FragmentInterface;
import com.ixravan.heyyy.Fragments.Hall_of_fame;
import com.ixravan.heyyy.Fragments.Heyyy;
import com.ixravan.heyyy.Fragments.Matches;
import com.ixravan.heyyy.Fragments.Profile;
import com.ixravan.heyyy.Fragments.Settings;

public class CustomPagerAdapter extends FragmentPagerAdapter {
    protected Context mContext;
    public CustomPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
    }

    public static final String ARG_POSITION = "position";

    @Override
    public FragmentInterface getItem(int position) {
        Fragment fragment = null;
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);

        // Positions 0 to 4 each build a page; any other position leaves fragment null, so
        // setArguments below throws a NullPointerException.
        switch (position) {
            case 0:
                fragment = new Settings();
                break;
            case 1:
                fragment = new Profile();
                break;
            case 2:
                fragment = new Heyyy();
                break;
            case 3:
                fragment = new Matches();
                break;
            case 4:
                fragment = new Hall_of_fame();
                break;

        }
        fragment.setArguments(args);
        // The cast requires every page class above to extend FragmentInterface; if one does not, a
        // ClassCastException is thrown here.
        return (FragmentInterface) fragment;
    }

    @Override
    public int getCount() {
        return 4;
    }
}
