/*
 * A ViewPager whose swiping can be switched off: while noScroll is set it declines every touch, so
 * pages change only through setCurrentItem calls made from code.
 */
package com.tormelia.meetingdemo.CustomizeControl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NoChangeViewPager extends ViewPager {
    public NoChangeViewPager(Context context) {
        super(context);
    }
    public NoChangeViewPager(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    /**
     * Public and false by default, so swiping stays on until setNoScroll(true) or a direct write.
     */
    public boolean noScroll=false;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here keeps the pager from taking gestures away from its children, and
        // returning false from onTouchEvent passes the touch back up unhandled.
        if (noScroll)
            return false;
        else
            return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (noScroll)
            return false;
        else
            return super.onTouchEvent(event);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }
}
