/*
 * Base class for the pager's pages that builds each page's custom toolbar. The three-argument
 * onStart, which the activity calls, lets a page pass its bar layout and title to the overloads
 * here. The title-id overload resolves the string and delegates to the String overload. That
 * overload inflates the layout in the user's saved color, wires its side icons to the activity's
 * previous and next navigation, and swaps it into the toolbar. Pages must also answer color
 * changes and back presses.
 */
package com.ixravan.heyyy.Fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixravan.heyyy.MainActivity;
import com.ixravan.heyyy.R;
import com.ixravan.heyyy.Utils.ParametersManager;

public abstract class FragmentInterface extends Fragment {
    private static final String TAG = "FragmentInterface";
    public static final String BUNDLE_KEY_CUSTOM_LAYOUT_ID = "CustomLayoutId";
    public static final String BUNDLE_KEY_TITLE_STRING_ID = "CustomTitleStringId";
    /**
     * Static, so it holds the toolbar passed by whichever page ran onStart last, shared by all
     * pages.
     */
    public static Toolbar tActionBar;
    int selectedColor;

    public abstract void onStart(Context mContext, ActionBar mActionBar, Toolbar tActionBar);

    public void onStart(Context mContext, ActionBar ab, int customAbLayoutId, Integer customAbTitleStringId, Toolbar tAb) {
        onStart(mContext, ab, customAbLayoutId, mContext.getText(customAbTitleStringId).toString(), tAb);
    }

    public void onStart(Context mContext, ActionBar ab, int customAbLayoutId, String customAbTitleString, Toolbar tAb) {
        Log.d(TAG, "onStart");

        selectedColor = new ParametersManager(mContext).UserInterface_getColor();
        tActionBar = tAb;

        View customView = LayoutInflater.from(mContext).inflate(customAbLayoutId, null);
        customView.setBackgroundColor(selectedColor);

        // The inflated layout must contain bar_icon_left and bar_icon_right or these calls throw;
        // the title view is optional and null-checked below.
        customView.findViewById(R.id.bar_icon_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.goPrevious();
            }
        });
        customView.findViewById(R.id.bar_icon_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.goNext();
            }
        });
        TextView title = ((TextView) customView.findViewById(R.id.title));

        if(title != null && customAbTitleString != null) {
            title.setText(customAbTitleString);
        }

        // Clearing first leaves only the current page's bar in the toolbar.
        tActionBar.removeAllViewsInLayout();
        tActionBar.addView(customView);
    }

    public abstract void onColorChanged(int color);

    public abstract boolean onBackPressed(boolean ... needToFlip);

}
