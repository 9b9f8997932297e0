/*
 * Shows a long, vertically centred toast whose view is inflated from the custom toast layout and
 * whose text is the title followed directly by the description. Callers get the shared instance
 * through getInstance, which creates it on first use.
 */
package mivoro.onsight.services;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import mivoro.onsight.R;

public class ToastMessage {
    private static ToastMessage instance;

    public static ToastMessage getInstance() {
        if (instance == null) {
            instance = new ToastMessage();
        }
        return instance;
    }

    public void DisplayToast(Context context, View v, CharSequence title, String description) {
        LayoutInflater inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The custom toast layout id is looked up inside v to serve as the root for inflation.
        View layout=inflater.inflate(R.layout.custom_toast,(ViewGroup)v.findViewById(R.id.custom_toast_layout_id));
        TextView text = (TextView) layout.findViewById(R.id.toastText);
        text.setText(title+description);
        // The toast is built on the application context rather than on the context passed in.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
