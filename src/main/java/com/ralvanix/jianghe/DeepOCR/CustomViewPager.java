/*
 * A ViewPager whose swipe paging stays off until setScrollable(true) is called.
 */
package com.ralvanix.jianghe.DeepOCR;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    private boolean scrollable = false;

    public CustomViewPager(@NonNull Context context) {
        super(context);
    }

    public CustomViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean b) {
        scrollable = b;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While scrollable is false, both touch methods return false without calling super, so the
        // pager neither intercepts nor handles swipes and pages change only through code.
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollable && super.onTouchEvent(ev);
    }
}
