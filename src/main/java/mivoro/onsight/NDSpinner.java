/*
 * Both setSelection overloads compare the requested position with the current one before
 * delegating. When the two match, they call the registered OnItemSelectedListener directly,
 * because Spinner reports only changes of selection.
 */
package mivoro.onsight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A spinner that reports a selection even when the chosen entry is the one already selected, so
 * that an entry such as "custom field" can open its picker again.
 */
public class NDSpinner extends Spinner {

    public NDSpinner(Context context) {
        super(context);
    }

    public NDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NDSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // The comparison must come before super.setSelection, since afterwards the two positions
        // are always equal.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected) {
            reselected(position);
        }
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected) {
            reselected(position);
        }
    }

    /**
     * Passes the selected view and id, which belong to position after the call above. Without a
     * listener, nothing happens.
     */
    private void reselected(int position) {
        OnItemSelectedListener listener = getOnItemSelectedListener();
        if (listener != null) {
            listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
