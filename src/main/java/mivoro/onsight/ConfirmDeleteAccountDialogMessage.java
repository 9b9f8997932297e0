/*
 * A yes/no dialog fragment that passes a yes back to the activity it is attached to, while no only
 * dismisses it. onAttach sets the listener before the dialog can be shown, and the yes handler
 * passes this fragment so the activity knows which dialog answered.
 */
package mivoro.onsight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks the user to confirm deleting a customer; yes is handed to the host activity.
 */
public class ConfirmDeleteAccountDialogMessage extends DialogFragment {

    public interface ConfirmDeleteAccountListener {
        void onDeleteAccount(DialogFragment dialog);
    }

    ConfirmDeleteAccountListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement
        // ConfirmDeleteAccountListener, so every host of this dialog must implement it.
        mListener = (ConfirmDeleteAccountListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.deleteAccountTitle))
                .setMessage(getString(R.string.deleteAccountMessage))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onDeleteAccount(ConfirmDeleteAccountDialogMessage.this);
                    }
                })
                .setNegativeButton(getString(R.string.no), null);
        return builder.create();
    }
}
