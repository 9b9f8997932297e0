package mivoro.onsight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Notice that the subscription has expired. Arguments must carry "DESCRIPTION" for the message and
 * "ALLOW_CONTINUE" to pass back to the host.
 */
public class SubscriptionExpiredDialog extends DialogFragment {

    private AlertDialog mAlert;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.SubscriptionExpired));
        // The builder is set non-cancelable, so the OK button is the way out.
        builder.setMessage(getArguments().getString("DESCRIPTION"))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        // Bundle.getBoolean yields false when ALLOW_CONTINUE is absent. The host
                        // decides whether to continue.
                        mListener.onDialogPositiveClick(SubscriptionExpiredDialog.this, getArguments().getBoolean("ALLOW_CONTINUE"));
                        dialog.dismiss();
                    }
                });
        // Create the AlertDialog object and return it
        mAlert = builder.create();
        return mAlert;
    }

    public interface SubscriptionExpiredDialogListener {
        void onDialogPositiveClick(DialogFragment dialog, boolean allowContinue);
    }

    // Use this instance of the interface to deliver action events
    SubscriptionExpiredDialogListener mListener;

    /**
     * The host activity must implement the listener, or attaching fails.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the SubscriptionExpiredDialogListener so we can send events to the host
            mListener = (SubscriptionExpiredDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement SubscriptionExpiredDialogListener");
        }
    }
}
