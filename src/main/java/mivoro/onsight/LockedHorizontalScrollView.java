/*
 * A HorizontalScrollView that asks its parent to stop intercepting at the start of each touch,
 * then leaves the decision to the normal horizontal interception. The parent forgets this request
 * once a gesture ends, so it is made again on every ACTION_DOWN.
 */
package mivoro.onsight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * The sideways-scrolling part of a form table. While a finger is on it, the form's vertical scroll
 * view leaves the touch to it, so the table scrolls sideways without the form moving.
 */
public class LockedHorizontalScrollView extends HorizontalScrollView {

    public LockedHorizontalScrollView(Context context) {
        super(context);
    }

    public LockedHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockedHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN starts a gesture. The request travels up through every ancestor, so an
        // outer vertical scroll view cannot take a drag that begins here.
        if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(event);
    }
}
