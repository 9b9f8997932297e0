/*
 * A ScrollView that passes a child's focus request on only when the focused view is already wholly
 * inside the scroll view's on-screen visible area. Requests for views partly or fully off screen
 * are dropped, so the parent is not asked to scroll to them, and getFocusedRect leaves the
 * caller's rectangle as it is.
 */
package mivoro.onsight.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class NonFocusingScrollView extends ScrollView {
    public NonFocusingScrollView(Context context) {
        super(context);
    }

    public NonFocusingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonFocusingScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction,
                                                  Rect previously) {
        return super.onRequestFocusInDescendants(direction, previously);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // Only pass the focus request on when the focused view lies within this view's visible area
        int[] coordinatesCurrent = new int[2];
        int[] coordinatesChild = new int[2];

        this.getLocationOnScreen(coordinatesCurrent);
        child.getLocationOnScreen(coordinatesChild);

        Rect rFocusible = new Rect();
        Rect rCurrent = new Rect();

        // Both rectangles are in global screen coordinates, so the containment test compares them
        // directly whatever their nesting.
        focused.getGlobalVisibleRect(rFocusible);
        this.getGlobalVisibleRect(rCurrent);

        // If the focused view sticks out even partly, the call is dropped and ScrollView never
        // receives the request, so it does not scroll to that view.
        if (rCurrent.contains(rFocusible))
            super.requestChildFocus(child, focused);
    }

    /**
     * True only when the view is visible and its whole height and width are on screen, e.g. a
     * 200-pixel-high view clipped to 150 visible pixels gives false.
     */
    private boolean isViewContained(View view) {
        Rect visibleWindowFrame = new Rect();
        boolean visible = view.getGlobalVisibleRect(visibleWindowFrame);

        return visible && view.getHeight() == visibleWindowFrame.height() && view.getWidth() == visibleWindowFrame.width();
    }

    /**
     * The caller's rectangle is not filled in.
     */
    @Override
    public void getFocusedRect(Rect r) {
        // NOP
    }

}
