/*
 * Shows an informational alert with a single button. OK has no listener, so it only closes the
 * dialog. It is built on the framework android.app.DialogFragment.
 */
package mivoro.onsight;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Tells the user that a contact needs a customer and there is none yet.
 */
public class NoAccountsDialogMessage extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.Customers))
                .setMessage(getString(R.string.noAccountsMessage))
                .setPositiveButton(getString(R.string.ok), null);
        return builder.create();
    }
}
