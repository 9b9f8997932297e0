/*
 * An activity whose only content is an alert dialog. Closing the dialog, by OK or by cancelling
 * it, finishes the activity, so the two close together.
 */
package mivoro.onsight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Tells the user that image downloads stopped because the device is low on storage.
 */
public class DialogMessage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.lowDiskSpaceMessage))
                .setPositiveButton(getString(R.string.ok), null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Without this the activity, which shows nothing else, would stay on
                        // screen after the dialog closes.
                        finish();
                    }
                })
                .show();
    }
}
