/*
 * Hand-on to the served design library for the XTabLayout library (not served in this API): the
 * design library's TabLayout, whose setupWithViewPager and setTabsFromPagerAdapter (the latter
 * replacing the tabs with the adapter's page titles) the callers use as they are.
 */
package com.androidkun.xtablayout;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

public class XTabLayout extends TabLayout {

    public XTabLayout(Context context) {
        super(context);
    }

    public XTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
