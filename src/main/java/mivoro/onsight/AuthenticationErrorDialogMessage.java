/*
 * A dialog fragment with a title, a message and one OK button. The button has no listener, so
 * pressing it only dismisses the dialog and the caller gets no callback.
 */
package mivoro.onsight;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Tells the user that the server could not be reached or did not accept the login request.
 */
public class AuthenticationErrorDialogMessage extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.authenticationErrorTitle))
                .setMessage(getString(R.string.authenticationErrorMessage))
                .setPositiveButton(getString(R.string.ok), null);
        return builder.create();
    }
}
