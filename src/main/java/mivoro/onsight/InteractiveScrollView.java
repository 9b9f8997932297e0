/*
 * A ScrollView that adds nothing of its own; its three constructors match those that code and
 * layout inflation call, and each passes straight to ScrollView.
 */
package mivoro.onsight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view of the weekly activity cards, which the screen scrolls to today's card.
 */
public class InteractiveScrollView extends ScrollView {

    public InteractiveScrollView(Context context) {
        super(context);
    }

    public InteractiveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InteractiveScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
