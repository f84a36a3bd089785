/*
 * Blocks every touch gesture on a ViewPager by refusing both to intercept and to handle motion
 * events, so the current page changes only when code asks for it, such as through setCurrentItem.
 */
package com.galridex.reader.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose pages change only through its tabs: swiping is ignored.
 */
public class UnScrollableViewPager extends ViewPager {

    public UnScrollableViewPager(Context context) {
        super(context);
    }

    public UnScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves each touch with the child views, so pages can still be tapped but
        // a drag never starts a swipe.
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here means the pager never consumes a drag itself, so its own paging
        // logic never runs on touch.
        return false;
    }
}
