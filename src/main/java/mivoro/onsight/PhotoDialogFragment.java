/*
 * Shows a titleless dialog that lets the user take a customer photo with the camera, pick one from
 * the gallery, or cancel. Either choice starts an external activity. onActivityResult then decodes
 * the returned image, scales it to 250 by 250 pixels and leaves the result in the public fields
 * drawImage, photoUrl and imageName before dismissing. The pending camera Uri and flags are
 * written to the saved state, so a recreated dialog can still find the captured file. When the
 * dialog's view is destroyed, the photo-options button on the account create or edit fragment in
 * fragment_container is enabled again.
 */
package mivoro.onsight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileOutputStream;

public class PhotoDialogFragment extends DialogFragment {
    Context context;
    private static final String IMAGE_URI = "IMAGE_URI";
    private static final String SELECTED_PHOTO = "SELECTED_PHOTO";
    private static final String CAMERA_STARTED = "camera_started";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell the
     * two image sources apart.
     */
    public static final int PictureFromPicChooser = 1337;
    public static final int PictureFromCamera = 1338;

    public ImageView customerPhoto;
    /**
     * Set only when a returned image decodes, and then it holds the 250 by 250 scaled bitmap;
     * otherwise it keeps its previous value.
     */
    public Drawable drawImage;
    public String imageName;
    public String photoUrl;

    /**
     * File Uri the camera is told to write to. It is set before the capture starts and read back
     * when the result arrives.
     */
    private Uri outputFileUri;
    private boolean cameraStarted = false;

    /**
     * Saved and restored with the instance state, but not otherwise changed here.
     */
    int selectedPhoto = 0;

    /**
     * Activity captured in onCreateDialog and used for the content-resolver queries that resolve
     * picked images.
     */
    Context contextPhotoSelect;
    private boolean destroyed = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog builder = new Dialog(getActivity(), R.style.CustomDialog);
        contextPhotoSelect = getActivity();

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        View dialogView = inflater.inflate(R.layout.customer_image_dialog, null);
        // customerPhoto is looked up in this separately inflated layout, which is never set as the
        // dialog's content, not in dialogView.
        View createViewToSetImage = inflater.inflate(R.layout.accounts_create_fragment, null);


        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setContentView(dialogView);

        customerPhoto = (ImageView) createViewToSetImage.findViewById(R.id.customerPhoto);

        // State is restored only when a non-empty Uri was saved, and onSaveInstanceState saves one
        // only after outputFileUri has been set.
        if (savedInstanceState != null && !savedInstanceState.getString(IMAGE_URI, "").equals("")) {
            outputFileUri = Uri.parse(savedInstanceState.getString(IMAGE_URI));
            selectedPhoto = savedInstanceState.getInt(SELECTED_PHOTO);
            destroyed = savedInstanceState.getBoolean(CAMERA_STARTED);

        }


        Button takePhotoButton = (Button) dialogView.findViewById(R.id.takePhotoButton);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                openTakePhotoIntent(PictureFromCamera);

            }
        });

        Button replaceImage = (Button) dialogView.findViewById(R.id.replaceImageButton);
        replaceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                openPictureChooserIntent(PictureFromPicChooser);

            }
        });

        Button cancelImage = (Button) dialogView.findViewById(R.id.cancelImageButton);
        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        return builder;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is written until a camera launch has set outputFileUri, so a dialog recreated
        // before any capture starts with its default field values.
        if (outputFileUri != null) {
            outState.putString(IMAGE_URI, outputFileUri.toString());
            outState.putInt(SELECTED_PHOTO, selectedPhoto);
            outState.putBoolean(CAMERA_STARTED, cameraStarted);

        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initializeViews();
    }

    private void initializeViews() {

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // getActivity() can already be null when the view is torn down after the fragment
        // detaches.
        if (getActivity() != null) {
            try {
                // This runs however the dialog closes (cancel button, back or dismiss after a
                // result), because each of these destroys the view.
                AccountCreateFragment fragment = (AccountCreateFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (fragment != null) {
                    fragment.showCustomerPhotoOptions.setEnabled(true);
                }
            } catch (ClassCastException cce) {
                // There is no AccountCreateFragment object, so the edit fragment is shown
                AccountsEditFragment fragment = (AccountsEditFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (fragment != null) {
                    fragment.showCustomerPhotoOptions.setEnabled(true);
                }
            }
        }
    }

    /**
     * nanoTime gives each capture its own file name under DCIM.
     */
    private void openTakePhotoIntent(int requestCode) {
        Log.d("PhotoDialogFragment", "openTakePhotoImageIntent");
        cameraStarted = true;
        imageName = "act_" + System.nanoTime() + ".png";
        //set up output file
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/";
        // The full path is kept in photoUrl and the file Uri in outputFileUri. The camera writes
        // the image to EXTRA_OUTPUT, and its result intent may carry no data.
        File newFile = new File(path, imageName);
        outputFileUri = Uri.fromFile(newFile);
        photoUrl = path + imageName;
        //set up photo intent
        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        // Started from the fragment, so the result is delivered to this fragment's
        // onActivityResult with PictureFromCamera.
        startActivityForResult(imageCaptureIntent, requestCode);

    }

    private void openPictureChooserIntent(int requestCode) {
        Log.d("PhotoDialogFragment", "openPictureChooserIntent");
        Intent intent = null;
        cameraStarted = false;
        // Picks from external image storage and wraps the request in a chooser titled Select File.
        intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The flag is cleared before the result code is checked, whatever the outcome. Results
        // other than RESULT_OK skip straight to dismiss.
        cameraStarted = false;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PictureFromCamera) {
                // The source is decided from the returned intent. fromCamera is true when no
                // intent came back, when the intent has neither an action nor a data Uri, or when
                // its action is ACTION_IMAGE_CAPTURE. For example, an intent with no action but a
                // content Uri counts as a gallery result, so its own data Uri is used.
                Bitmap scaled = null;

                //determine results from camera or gallery
                boolean fromCamera = (data == null)
                        ? true
                        : (data.getAction() == null)
                                ? (data.getData() == null)
                                : data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE);

                //fetch photo uri
                Uri photoUri = (fromCamera)
                        ? outputFileUri
                        : data.getData();

                Log.w("image uri: ", photoUri.toString());

                //choose path based on source
                String photoPath = "";
                if (fromCamera) {
                    photoPath = photoUri.getPath();
                } else {
                    // For a gallery Uri, the file path is read from the DATA column of the first
                    // row. If the query returns no cursor, the Uri's own path is used instead.
                    String[] fileColumn = {MediaStore.Images.Media.DATA};
                    Cursor photoCursor = contextPhotoSelect.getContentResolver().query(photoUri, fileColumn, null, null, null);

                    if (photoCursor != null) {
                        photoCursor.moveToFirst();
                        int columnIndex = photoCursor.getColumnIndex(fileColumn[0]);
                        photoPath = photoCursor.getString(columnIndex);
                    } else {
                        photoPath = photoUri.getPath();
                    }
                }


                //set image options
                BitmapFactory.Options imgOption = new BitmapFactory.Options();
                imgOption.inPurgeable = true;
                imgOption.inInputShareable = true;

                // decodeFile returns null for a missing or unreadable file. In that case nothing
                // is scaled or rewritten, and drawImage keeps its previous value.
                Bitmap bmp = BitmapFactory.decodeFile(photoPath, imgOption);
                // The fixed 250 by 250 target ignores aspect ratio, so a 4000 by 3000 photo is
                // squashed into a square.
                if (bmp != null) {
                    //resize image
                    scaled = Bitmap.createScaledBitmap(bmp, 250, 250, false);


                    try {
                        // The full-size bitmap is written back over the file it was read from as a
                        // JPEG at quality 15, which shrinks the stored photo. Any failure is only
                        // logged.
                        FileOutputStream out = new FileOutputStream(photoPath);
                        bmp.compress(Bitmap.CompressFormat.JPEG, 15, out);
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                        Log.e("Error compressing image", e.getMessage());

                    }
                }

                //assign image
                if (scaled != null) {
                    drawImage = new BitmapDrawable(getResources(), scaled);
                }
            } else if (requestCode == PictureFromPicChooser) {
                // The gallery path comes from getPath. Without a local path, a toast is shown and
                // the method returns before dismiss(), so the dialog stays open.
                Uri imageUri = data.getData();
                String iPath = getPath(imageUri);

                if (iPath == null || iPath.isEmpty() || iPath.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.imageNotOnDevice), Toast.LENGTH_LONG).show();
                    return;
                }

                // photoUrl and imageName come from the picked file. Unlike in the camera branch,
                // the picked file is not rewritten.
                this.photoUrl = iPath;
                File file = new File(iPath);
                this.imageName = file.getName();

                Bitmap bmpImage = null;
                Bitmap scaled = null;


                BitmapFactory.Options imgOption = new BitmapFactory.Options();
                imgOption.inPurgeable = true;
                imgOption.inInputShareable = true;

                bmpImage = BitmapFactory.decodeFile(iPath, imgOption);


                if (bmpImage != null) {
                    scaled = Bitmap.createScaledBitmap(bmpImage, 250, 250, false);


                    if (scaled != null) {
                        drawImage = new BitmapDrawable(getResources(), scaled);
                    }
                }
            }
        }
        // Every path except the missing-path return ends here. Dismissing triggers onDestroyView,
        // which re-enables the host fragment's photo button.
        this.dismiss();
    }


    /**
     * loadInBackground runs the query on the calling thread. The result is the DATA column of the
     * first row.
     */
    private String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(contextPhotoSelect, uri, projection, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
}
