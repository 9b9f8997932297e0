/*
 * Shows a dialog with a product's image, name and an editable note for one document line, and in
 * document-creation mode saves the edited note back to the hosting DocumentCreateActivity. Callers
 * use the custom show method, which sets the fields and stores them as arguments; onCreateDialog
 * then builds the dialog from the fields, reloading them from the arguments when the dialog is
 * recreated.
 */
package mivoro.onsight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Product;
import mivoro.onsight.services.AppSession;

public class OrderItemNotesFragment extends DialogFragment {

    private String currentNote;
    private Product product;
    /**
     * Either DOCUMENT_CREATE_ACTIVITY or DOCUMENT_VIEW_ACTIVITY; only create mode gets a Save
     * button.
     */
    private int currentActivity;

    public static final int DOCUMENT_CREATE_ACTIVITY = 0;
    public static final int DOCUMENT_VIEW_ACTIVITY = 1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // A dialog the system recreates has only its arguments; the product is read again by id.
        if (product == null) {
            product = OnSightDbRepository.getInstance().getProductByObjectId(getArguments().getLong("productId"));
            currentNote = getArguments().getString("note");
            currentActivity = getArguments().getInt("activity");
        }

        LayoutInflater inflater = activity.getLayoutInflater();

        final View view = inflater.inflate(R.layout.fragment_order_item_notes, null);

        EditText editText = (EditText)view.findViewById(R.id.lineNotes);
        editText.setText(currentNote, TextView.BufferType.EDITABLE);

        // Image decoded at 100x100; when it is null the image view keeps whatever the layout gives
        // it.
        Bitmap bitmap = AppSession.getImage(product.primaryImage, null, 100, 100);

        if(bitmap != null) {
            ImageView image = (ImageView)view.findViewById(R.id.order_notes_fragment_image);
            image.setImageBitmap(bitmap);
        }

        String productName = product.name;
        if(productName != null) {
            TextView productNameField = (TextView)view.findViewById(R.id.order_notes_product_name);
            productNameField.setText(productName);
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // The Cancel listener is empty; AlertDialog closes itself on a button press, so nothing is
        // saved.
        builder.setView(view)
                // Add action buttons
                .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        // Notes can only be saved from the document creation screen
        if(currentActivity == DOCUMENT_CREATE_ACTIVITY) {
            builder.setPositiveButton(getText(R.string.Save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The note is read from the field when Save is pressed, so the text as edited
                    // in the dialog is what gets saved.
                    EditText input = (EditText) view.findViewById(R.id.lineNotes);
                    final String value = input.getText().toString();

                    try {
                        ((DocumentCreateActivity) activity).updateLineNote(product, value);
                        ((DocumentCreateActivity) activity).invalidateOptionsMenu();
                        ((DocumentCreateActivity) activity).updateView();
                    } catch (ClassCastException e) {
                        // If the host is not a DocumentCreateActivity the cast fails, the error is
                        // logged and the note is dropped.
                        Log.e(this.getClass().getSimpleName(), "Unable to get parent activity");
                    }
                }
            });
        }

        Dialog dialog = builder.create();
        return dialog;
    }

    /**
     * Only defers to DialogFragment and adds no behaviour of its own.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Fields are assigned before super.show because onCreateDialog reads them when the dialog is
     * built. The arguments keep them for a dialog the system recreates.
     */
    public void show(FragmentManager fragmentManager, String tag, Product product, String note, int activity) {
        this.product = product;
        this.currentNote = note;
        this.currentActivity = activity;
        Bundle arguments = new Bundle();
        // Keys must match those read in onCreateDialog; the product is stored by its objectId, the
        // value getProductByObjectId looks it up with.
        arguments.putLong("productId", product.objectId);
        arguments.putString("note", note);
        arguments.putInt("activity", activity);
        setArguments(arguments);
        super.show(fragmentManager, tag);
    }
}
