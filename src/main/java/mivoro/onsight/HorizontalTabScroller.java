/*
 * Turns a horizontal scroll view into a pager that snaps to fixed-width pages and can show a row
 * of small indicator bars in a separate container. The page width, page count, colours and
 * container id come from XML attributes read in the constructor. After the first layout pass, a
 * one-shot listener rebuilds the indicators and sets every page to the page width. Touch input
 * then moves mActiveFeature by one page on a fling, or to the nearest page on release, and each
 * move recolours the old and new indicator.
 */
package mivoro.onsight;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class HorizontalTabScroller extends HorizontalScrollView {

    /**
     * Pixel width of one page and the scroll step between pages; it defaults to the screen width.
     */
    private int mFeatureWidth;
    private int mFeatureCount;
    /**
     * Index of the page currently snapped to; page i sits at scrollX i * mFeatureWidth.
     */
    private int mActiveFeature = 0;
    private int mOffTab;
    private int mOnTab;
    private int mTabContainer;
    private boolean hasTabs = false;
    private ArrayList<View> mTabs = new ArrayList<View>();
    private GestureDetector mGestureDetector;
    /**
     * Thresholds for onFling: the minimum horizontal travel in pixels and the minimum horizontal
     * speed in pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 5;
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;

    public HorizontalTabScroller(Context context, AttributeSet attrs) {
        super(context, attrs);

        // get the screen width from the display metrics
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int deviceWidth = metrics.widthPixels;

        // get the attrs from the tag's properties
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HorizontalTabScroller, 0, 0);

        try {
            // get the width of the screens
            mFeatureWidth = a.getInt(1, deviceWidth);
            mFeatureCount = a.getInt(0, 0);
            mOffTab = a.getColor(3, Color.parseColor("#ffffff"));
            mOnTab = a.getColor(4, Color.parseColor("#000000"));
            mTabContainer = a.getResourceId(5, -1);
            hasTabs = a.getBoolean(2, false);
        } finally {
            a.recycle();
        }

        // Add a listener to get the size of the elements inside the HorizontalScrollView
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Unregister, so that it will not get called again
                if (Build.VERSION.SDK_INT > 15) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                removeTabs();
                setTabs();
                setFeatures();
            }
        });

        mGestureDetector = new GestureDetector(context, new MyGestureDetector());
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A fling is reported on the ACTION_UP that ends it. When the detector handles it,
                // the snap branch below is skipped and the fling alone decides the page.
                if (mGestureDetector.onTouchEvent(event)) {
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                    if (hasTabs)
                        mTabs.get(mActiveFeature).setBackgroundColor(mOffTab);

                    // Get the position of where the scrollview ended after the move
                    mActiveFeature = ((getScrollX() + (mFeatureWidth / 2)) / mFeatureWidth);
                    smoothScrollTo(mActiveFeature * mFeatureWidth, 0);

                    if (hasTabs)
                        mTabs.get(mActiveFeature).setBackgroundColor(mOnTab);
                    return true;
                }
                return false;
            }
        });

    }

    public boolean hasTabs() {
        return hasTabs;
    }

    private void setTabs() {
        // The container is looked up by id from the root view, so it can sit anywhere in the
        // window. When it is not found, or tabs are off, no indicators are built.
        LinearLayout tabs = (LinearLayout)  ((ViewGroup) getRootView()).findViewById(mTabContainer);

        if (tabs != null && hasTabs) {
            // set the tabs
            Resources r = this.getResources();
            final int offColor = r.getColor(R.color.onsight_grey_btn);
            for(int i = 0; i < mFeatureCount; i++){
                View tab = new View(getContext());
                // Each indicator is a 40dp by 6dp bar with 5dp margins on the left and right. It
                // starts in a grey resource colour rather than mOffTab.
                LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams((int) Utility.convertDpToPx(40), (int) Utility.convertDpToPx(6));
                int margin = (int) Utility.convertDpToPx(5);
                vp.setMargins(margin, 0, margin, 0);
                tab.setBackgroundColor(offColor);

                tabs.addView(tab, vp);
                mTabs.add(tab);
            }
            // highlight the initial tab
            mTabs.get(0).setBackgroundColor(mOnTab);
        }

        // hasTabs is recomputed so it is true exactly when mTabs holds mFeatureCount tabs and that
        // count is above zero. The tab lookups in touch and fling rely on this.
        hasTabs = (mFeatureCount > 0 && mTabs.size() == mFeatureCount) ? true : false;
    }

    private void removeTabs() {

        // Looks up the container from the parent view, removes all its children, then empties
        // mTabs.
        LinearLayout tabs = (LinearLayout) ((ViewGroup) getParent()).findViewById(mTabContainer);

        if (tabs != null) {
            // The count is taken once and child 0 is removed each time, because every removal
            // shifts the remaining children down by one.
            int count = tabs.getChildCount();
            for (int i = 0; i < count; i++) {
                tabs.removeView(tabs.getChildAt(0));
            }
        }
        mTabs.clear();
    }

    private void setFeatures() {
        // set the width of each featured item
        ViewGroup features = (ViewGroup) getChildAt(0);

        // One LayoutParams object with width mFeatureWidth is shared by every page.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mFeatureWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < features.getChildCount(); i++) {
            View child = features.getChildAt(i);
            child.setLayoutParams(lp);
        }
    }

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // diffAbs is positive when the finger moved left and diff is positive when it
                // moved right; the speed is checked separately against velocityX.
                float diffAbs = e1.getX() - e2.getX();
                float diff = e2.getX() - e1.getX();

                // swipe left
                if (diffAbs > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if (hasTabs)
                        mTabs.get(mActiveFeature).setBackgroundColor(mOffTab);
                    // Advances one page and stops at the last one; with four pages, a left fling
                    // from index 3 keeps index 3.
                    mActiveFeature = (mActiveFeature < (mFeatureCount - 1))? mActiveFeature + 1:mFeatureCount -1;
                    smoothScrollTo(mActiveFeature * mFeatureWidth, 0);
                    if (hasTabs)
                        mTabs.get(mActiveFeature).setBackgroundColor(mOnTab);
                    return true;
                }
                // swipe right
                else if (diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if (hasTabs)
                        mTabs.get(mActiveFeature).setBackgroundColor(mOffTab);
                    // Steps back one page and never goes below index 0.
                    mActiveFeature = (mActiveFeature > 0)? mActiveFeature - 1:0;
                    smoothScrollTo(mActiveFeature * mFeatureWidth, 0);
                    if (hasTabs)
                        mTabs.get(mActiveFeature).setBackgroundColor(mOnTab);
                    return true;
                }
            } catch (Exception e) {
                // The exception is logged and the method returns false, as it does for flings
                // below the thresholds, so the touch listener falls back to snapping on release.
                Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
            }
            return false;
        }
    }
}
