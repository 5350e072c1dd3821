package com.ixravan.heyyy.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scrolling body of a profile page.
 */
public class ProfileScrollView extends ScrollView {

    public ProfileScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
