/*
 * Builds a confirmation alert with two buttons. Only the positive button has a listener, which
 * passes the current activity to BaseFragmentActivity.triggerLogoutProcess with false. It is the
 * framework DialogFragment, so it is shown through the activity's framework fragment manager.
 */
package mivoro.onsight;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks the user to confirm the logout; yes logs out and opens the login screen.
 */
public class LogoutDialogMessage extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.menu_logout))
                .setMessage(getString(R.string.logoutConfirmMessage))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // getActivity() is read when the button is tapped, so the fragment must
                        // still be attached at that moment.
                        BaseFragmentActivity.triggerLogoutProcess(getActivity(), false);
                    }
                })
                .setNegativeButton(getString(R.string.no), null);
        return builder.create();
    }
}
