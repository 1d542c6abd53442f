package com.torderio.china.eshowcase.phone.live.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The live room's tab pager: pages change only through the tabs, never by swiping (the vote tab's
 * page must not be swiped to).
 */
public class SpecialViewPager extends ViewPager {

    public SpecialViewPager(Context context) {
        super(context);
    }

    public SpecialViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The pager never intercepts, so its children receive every touch.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Refusing its own touches means the pages cannot be dragged, but setCurrentItem still
        // changes them.
        return false;
    }
}
