package com.ixravan.heyyy.Fragments;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

/**
 * CustomPagerAdapter's fifth page. The pager never shows it, so it has no content of its own.
 */
public class Hall_of_fame extends FragmentInterface {

    @Override
    public void onStart(Context mContext, ActionBar mActionBar, Toolbar tActionBar) {
    }

    @Override
    public void onColorChanged(int color) {
    }

    @Override
    public boolean onBackPressed(boolean... needToFlip) {
        return false;
    }
}
