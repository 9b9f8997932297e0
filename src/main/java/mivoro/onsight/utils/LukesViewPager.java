/*
 * Both touch entry points delegate to ViewPager and turn only an IllegalArgumentException into
 * false. Any other exception still propagates, and normal events behave as they do in ViewPager.
 */
package mivoro.onsight.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A pager of zoomable images. Pinch gestures on a zoomed image can hand the pager pointer indexes
 * it no longer knows, which ViewPager answers with an IllegalArgumentException; such events are
 * dropped.
 */
public class LukesViewPager extends ViewPager {

    public LukesViewPager(Context context) {
        super(context);
    }

    public LukesViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            // False here leaves the gesture with the child view, so the zoomed image keeps
            // receiving it.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
