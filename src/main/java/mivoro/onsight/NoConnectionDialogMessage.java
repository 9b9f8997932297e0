/*
 * Builds an alert with an OK button from string resources; OK has no listener and only dismisses
 * it. It uses the framework DialogFragment, so it needs the activity's framework fragment manager.
 */
package mivoro.onsight;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Tells the user that the device has no internet connection.
 */
public class NoConnectionDialogMessage extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.noConnectionTitle))
                .setMessage(getString(R.string.noConnectionMessage))
                .setPositiveButton(getString(R.string.ok), null);
        return builder.create();
    }
}
