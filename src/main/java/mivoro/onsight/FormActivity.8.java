package mivoro.onsight;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.PlaceHolder;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.SubscriberForm;
import mivoro.onsight.models.SubscriberFormQuestion;
import mivoro.onsight.models.SubscriberFormQuestionOption;
import mivoro.onsight.models.SubscriberFormQuestionResponse;
import mivoro.onsight.models.SubscriberFormResponse;
import mivoro.onsight.models.SubscriberFormScreen;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;

/**
 * This Activity is called whenever a user filling out a form
 */
public class FormActivity extends BaseFragmentActivity {

    static private String uniqueSessionId  = null;
    private SubscriberFormResponse formResponse;
    private Spinner screenSpinner;
    private boolean formSaved = false;
    private boolean cameraStarted = false;
    private Uri outputFileUri;
    public LinearLayout dynamicPhotoLayout; //layout that photo entries are added to when a picture is returned
    /**
     * Every dynamically created view takes its id from this counter, and that id is then
     * incremented.
     */
    public int generatedId; //next id to give a dynamically created view
    public SubscriberForm currentForm;
    private Dialog transparentDialog;
    public int currentImageButtonId; //id of the image button waiting for a picture result
    Context context;

    private int mode = 0;

    /**
     * Reads the selected product of a product drop down into question responses
     * @param formQuestion the question being read
     * @param parent the question's layout
     * @return the responses for the question
     */
    private List<SubscriberFormQuestionResponse> readProductDropDown(SubscriberFormQuestion formQuestion, LinearLayout parent)
    {
        List<SubscriberFormQuestionResponse> m = new ArrayList<SubscriberFormQuestionResponse>();
        ViewGroup container = (ViewGroup)parent;
        // This expects child 2 of the question layout to be a LinearLayout whose child 1 is the
        // product spinner.
        Spinner questionOptionDropDown = (Spinner)((LinearLayout)container.getChildAt(2)).getChildAt(1);
        PlaceHolder placeHolder = (PlaceHolder)questionOptionDropDown.getTag();
        String optionValue = "";
        String optionData = "";
        // Position 0 is treated as no selection, which leaves the value and data empty.
        if(questionOptionDropDown.getSelectedItemPosition() > 0) {
            Product product = (Product) questionOptionDropDown.getSelectedItem();
            optionValue = product.name;
            optionData = String.valueOf(product.objectId);
        }
        Log.d("Product Drop Down Read", String.format("Field reported value of %s for objectId of %s", optionValue, optionData));
        SubscriberFormQuestionResponse questionResponse = null;
        List<SubscriberFormQuestionOption> options = formQuestion.getOptions();
        SubscriberFormQuestionResponse queryObject = new SubscriberFormQuestionResponse();
        queryObject.formQuestionId = formQuestion.objectId;
        // The lookup is keyed on the first option, so the question needs at least one option.
        // indexOf uses equals, so a match depends on how SubscriberFormQuestionResponse compares
        // the fields set here.
        queryObject.formQuestionOptionId = options.get(0).objectId;
        queryObject.subscriberId = AppSession.getInstance().subscriberId;
        int i = getFormResponse().getFormQuestionResponses().indexOf(queryObject);
        if(i >= 0)
        {
            //reuse existing
            questionResponse = getFormResponse().getFormQuestionResponses().get(i);
        }

        if(questionResponse != null)
        {
            // An existing response is overwritten even when nothing is selected, so clearing the
            // drop down blanks a saved answer.
            questionResponse.optionValue = optionValue;
            questionResponse.optionData = optionData;
            m.add(questionResponse);
        }
        else
        {
            // When there is no stored response and no selection, nothing is returned for this
            // question.
            if(!optionValue.isEmpty()) {
                questionResponse = new SubscriberFormQuestionResponse(placeHolder, optionValue, optionData);
                m.add(questionResponse);
            }
        }

        return m;
    }

    private void renderProductSelectList(SubscriberFormQuestion userSelected, List<Product> products, LinearLayout dynamicPrmptLayout )
    {
        LinearLayout answerContainer = (LinearLayout)dynamicPrmptLayout.getChildAt(2);
        answerContainer.removeAllViews();//clear the previous list when categories are reselected
        // The product count is stored so the read side knows how many consecutive ids to scan.
        answerContainer.setTag(R.id.numberOfProducts, products.size());
        // The checkboxes get consecutive ids starting here. For example, a start of 100 with 3
        // products gives ids 100, 101 and 102, and generatedId ends at 103. readProductSelectList
        // depends on no other view taking an id from generatedId in between.
        answerContainer.setTag(R.id.startDynamicId,this.generatedId);
        for(Product p: products)
        {
            String optionValue = "";
            SubscriberFormQuestionResponse questionResponse = null;
            List<SubscriberFormQuestionOption> options = userSelected.getOptions();
            SubscriberFormQuestionOption option = options.get(0);
            SubscriberFormQuestionResponse queryObject = new SubscriberFormQuestionResponse();
            queryObject.formQuestionId = userSelected.objectId;
            queryObject.productId = p.objectId;
            queryObject.formQuestionOptionId = option.objectId;
            queryObject.subscriberId = AppSession.getInstance().subscriberId;
            int i = getFormResponse().getFormQuestionResponses().indexOf(queryObject);
            if(i >= 0)
            {
                //reuse existing
                questionResponse = getFormResponse().getFormQuestionResponses().get(i);
                optionValue = questionResponse.optionData;
            }

            CheckBox chk = new CheckBox(this);
            LinearLayout.LayoutParams lprms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            chk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            chk.setTag(new PlaceHolder(generatedId, option, p));
            chk.setId(generatedId++);
            // A box starts checked only when the stored optionData is "1", which is the value
            // readProductSelectList writes for a checked box.
            chk.setChecked(questionResponse != null && optionValue.equals("1"));
            chk.setText(p.name);
            chk.setLayoutParams(lprms);

            chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                }
            });

            answerContainer.addView(chk);

        }
    }

    /**
     * Reads a product select list
     * @param formQuestion the question being read
     * @param parent the question's layout
     * @return the responses for the question, one per product
     */
    private List<SubscriberFormQuestionResponse> readProductSelectList(SubscriberFormQuestion formQuestion, LinearLayout parent)
    {
        List<SubscriberFormQuestionResponse> m = new ArrayList<SubscriberFormQuestionResponse>();

        LinearLayout container = (LinearLayout)parent.getChildAt(2);
        int size = Integer.parseInt(container.getTag(R.id.numberOfProducts).toString());
        int startId =Integer.parseInt(container.getTag(R.id.startDynamicId).toString());

        for(int i = 0; i < size; ++i)
        {

            // Checkboxes are found by walking the consecutive ids that renderProductSelectList
            // recorded, so both tags must have been set on this container first.
            CheckBox checkBox = (CheckBox)container.findViewById(startId++);
            PlaceHolder placeHolder = (PlaceHolder)checkBox.getTag();
            String optionValue =  checkBox.isChecked()  ? "true" : "false";
            String optionData =  checkBox.isChecked()  ? "1" : "0";

            SubscriberFormQuestionResponse questionResponse = null;
            SubscriberFormQuestionResponse queryObject = new SubscriberFormQuestionResponse();
            queryObject.formQuestionId = formQuestion.objectId;
            queryObject.productId = placeHolder.product.objectId;
            queryObject.formQuestionOptionId = formQuestion.getOptions().get(0).objectId;
            queryObject.subscriberId = AppSession.getInstance().subscriberId;
            int index = getFormResponse().getFormQuestionResponses().indexOf(queryObject);
            if(index >= 0)
            {
                //reuse existing
                questionResponse = getFormResponse().getFormQuestionResponses().get(index);
            }

            if(questionResponse != null)
            {
                questionResponse.optionValue = optionValue;
                questionResponse.optionData = optionData;
                m.add(questionResponse);
            }
            else
            {
                // optionValue is always "true" or "false" here, so a response is created for every
                // listed product, checked or not.
                if(!optionValue.isEmpty()) {
                    questionResponse = new SubscriberFormQuestionResponse(placeHolder, optionValue, optionData);
                    m.add(questionResponse);
                }
            }
        }

        return m;

    }


    /**
     * This method will create an activity for taking a picture from a device
     * @param requestCode 1337 or 1338, handled in onActivityResult
     */
    private void openPictureChooserIntent(int requestCode)
    {
        Log.d("FormActivity", "openImageIntent");

        // Determine Uri of camera image to save.
        cameraStarted = true;
        // nanoTime keeps names distinct across shots. The URI is kept in a field because the
        // camera result may not carry it back.
        String fname = "/FormImage_"+ System.nanoTime() + ".jpg";
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        outputFileUri = Uri.fromFile(new File(root, fname));

        Intent takePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

        // request a result for returning here with the sent requestCode
        startActivityForResult(takePicIntent, requestCode);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is cleared for every result, including cancellations, so onDestroy no longer saves
        // the screen.
        cameraStarted = false;
        if(resultCode ==  RESULT_OK) {
            if (requestCode == 1337) {//adds a photo entry to dynamicPhotoLayout
                final boolean isCamera;
                // With EXTRA_OUTPUT set, the camera may return no intent, so a null result is
                // taken as a camera shot saved to outputFileUri.
                if (data == null) {
                    isCamera = true;
                } else {
                    final String action = data.getAction();
                    // A result without an action is treated as a picker result, whose data URI
                    // names the image.
                    if (action == null) {
                        isCamera = false;
                    } else {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                Uri selectedImageUri = null;
                if (isCamera) {
                    selectedImageUri = outputFileUri;
                } else {
                    selectedImageUri = data.getData();
                }

                Log.w("image uri: ", selectedImageUri.toString());

                String filePath = null;
                if (isCamera) {
                    filePath = selectedImageUri.getPath();
                } else {
                    // The file path is taken from the MediaStore DATA column. If there is no
                    // cursor, the URI path is used instead.
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        filePath = cursor.getString(columnIndex);
                    } else {
                        filePath = selectedImageUri.getPath();
                    }
                }

                if (this.dynamicPhotoLayout != null) {
                    // With attachToRoot true, inflate returns dynamicPhotoLayout itself rather
                    // than the new entry. So the last child is the entry just added, and child 1
                    // is the photo button that all entries in this layout share.
                    final LinearLayout targetLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_photo_fragment_layout, this.dynamicPhotoLayout, true);
                    final LinearLayout actionLayout = (LinearLayout) targetLayout.getChildAt(targetLayout.getChildCount() - 1);

                    //get a list of the action layout children for event and photo management setup
                    final Button photoButton = (Button) targetLayout.getChildAt(1);
                    final Button deletePhotoButton = (Button) actionLayout.getChildAt(2);
                    photoButton.setError(null);
                    deletePhotoButton.setOnClickListener(new View.OnClickListener() {
                                                             @Override
                                                             public void onClick(View view) {
                                                                 //remove entire child based on current position
                                                                 ViewGroup child = (ViewGroup) view.getParent();
                                                                 ViewGroup parent = (ViewGroup) child.getParent();
                                                                 parent.removeView(child);

                                                                 //remove the deleted photo's url and description id from the photo button's tags
                                                                 if (photoButton != null) {
                                                                     String targetPhotoUrl = (String) deletePhotoButton.getTag(R.id.photoUrl);
                                                                     String[] photoUrls = ((String) photoButton.getTag(R.id.photoUrl)).split("\\|");
                                                                     String[] descriptionIds = ((String) photoButton.getTag(R.id.photoDescriptionIds)).split("\\|");

                                                                     String finalUrlList = "";
                                                                     String finalIdList = "";

                                                                     // descriptionIds is indexed by the same position as
                                                                     // photoUrls, so both lists stay aligned. For
                                                                     // example, deleting b from "a|b|c" with "5|7|9"
                                                                     // leaves "a|c" and "5|9". Every entry with the same
                                                                     // URL is dropped.
                                                                     for (int i = 0; i < photoUrls.length; ++i) {
                                                                         String url = photoUrls[i];
                                                                         if (!url.equals(targetPhotoUrl)) {
                                                                             finalUrlList += url + "|";
                                                                             finalIdList += descriptionIds[i] + "|";
                                                                         }
                                                                     }

                                                                     if (finalUrlList.length() > 0) {
                                                                         //do substring
                                                                         finalUrlList = finalUrlList.substring(0, finalUrlList.length() - 1);
                                                                         finalIdList = finalIdList.substring(0, finalIdList.length() - 1);

                                                                         //save values
                                                                         photoButton.setTag(R.id.photoUrl, finalUrlList);
                                                                         photoButton.setTag(R.id.photoDescriptionIds, finalIdList);
                                                                     } else {
                                                                         //remove all entries - this is the last one
                                                                         photoButton.setTag(R.id.photoUrl, null);
                                                                         photoButton.setTag(R.id.photoDescriptionIds, null);
                                                                     }
                                                                 }
                                                             }
                                                         }
                    );


                    if (photoButton.getTag(R.id.photoUrl) != null) {

                        photoButton.setTag(R.id.photoUrl, photoButton.getTag(R.id.photoUrl) + "|" + filePath);
                        // The description id recorded here is the current generatedId. The
                        // description EditText below takes that same id before the counter
                        // advances, so the tags must be set before that increment.
                        photoButton.setTag(R.id.photoDescriptionIds, photoButton.getTag(R.id.photoDescriptionIds) + "|" + Long.toString(this.generatedId));
                        deletePhotoButton.setTag(R.id.photoUrl, filePath);
                        deletePhotoButton.setTag(R.id.photoDescriptionIds, Long.toString(generatedId));
                    } else {
                        photoButton.setTag(R.id.photoUrl, filePath);
                        photoButton.setTag(R.id.photoDescriptionIds, Long.toString(generatedId));
                        //save descriptionId with addition information on the url
                        deletePhotoButton.setTag(R.id.photoUrl, filePath);
                        deletePhotoButton.setTag(R.id.photoDescriptionIds, Long.toString(generatedId));
                    }


                    //scale the image for display and compress the saved file
                    Bitmap bitmap = null;

                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    Bitmap decoded = BitmapFactory.decodeFile(filePath, options);

                    if (decoded != null) {
                        // The preview is forced to a 250 by 250 dp square, so the aspect ratio is
                        // not kept.
                        bitmap = Bitmap.createScaledBitmap(decoded, this.dipToPx(250), this.dipToPx(250), false);

                        //save compressed immediately
                        try {
                            FileOutputStream out = new FileOutputStream(filePath);
                            // This overwrites the picked file with a quality-15 JPEG of the
                            // full-size decode, so the stored original is replaced. If this fails
                            // it is only logged, and the scaled preview is still shown.
                            decoded.compress(Bitmap.CompressFormat.JPEG, 15, out);
                            out.flush();
                            out.close();
                        } catch (Exception ex) {
                            Log.e("Error compressing image", ex.getMessage());
                        }
                    }

                    LinearLayout innerPicLayout = (LinearLayout) actionLayout.getChildAt(1);
                    ImageView img = (ImageView) innerPicLayout.getChildAt(0);
                    if (bitmap != null) {
                        img.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                    } else {
                        img.setImageResource(R.drawable.placeholder);
                    }

                    final EditText imageDescrip = (EditText) innerPicLayout.getChildAt(1);
                    // This consumes the id already stored as this photo's description id.
                    imageDescrip.setId(generatedId++);
                    imageDescrip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // This forces the soft keyboard to show and moves focus onto the
                            // description field.
                            imageDescrip.dispatchWindowFocusChanged(true);
                            ((FormActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            imageDescrip.clearFocus(); // clear any selection
                            imageDescrip.requestFocus();
                        }
                    });
                }
            } else if (requestCode == 1338) {//shows the picture on the image button currentImageButtonId
                final boolean isCamera;

                if (data == null) {
                    isCamera = true;
                } else {
                    final String action = data.getAction();
                    if (action == null) {
                        isCamera = false;
                    } else {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                Uri selectedImageUri = null;
                if (isCamera) {
                    selectedImageUri = outputFileUri;
                } else {
                    selectedImageUri = data.getData();
                }

                String filePath = null;
                if (isCamera) {//result of camera
                    filePath = selectedImageUri.getPath();
                } else {//result of chooser
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);

                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    filePath = cursor.getString(columnIndex);
                }
                ImageButton buttonView = (ImageButton)findViewById(currentImageButtonId);
                // The button stays hidden until the thumbnail is set.
                buttonView.setVisibility(View.GONE);

                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                options.inInputShareable = true;
                Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                if(bitmap == null)
                {
                    Log.e("Null Error", "Variable 'bitmap' is null");
                    return;
                }
                // The thumbnail is 75 by 65 dp, which does not keep the aspect ratio.
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dipToPx(75), dipToPx(65), false);
                if(scaled == null)
                {
                    Log.e("Null Error", "Variable 'scaledBitmap' is null");
                    return;
                }
                buttonView.setImageDrawable(new BitmapDrawable(getResources(), scaled));
                // The path is kept on the button so the answer can be read from it later.
                buttonView.setTag(R.id.photoUrl, filePath);
                buttonView.setVisibility(View.VISIBLE);
            }
        }

    }

    private void addCategorySelectionControls(final long selectedItemId,  final LinearLayout dynamicPromptLayout, final SubscriberFormQuestion formQuestion, final LinearLayout answerLayout )
    {

        final LinearLayout categorySelectionLayout = new LinearLayout(this);
        final LinearLayout.LayoutParams lparams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        categorySelectionLayout.setWeightSum(10);
        categorySelectionLayout.setOrientation(LinearLayout.HORIZONTAL);
        categorySelectionLayout.setLayoutParams(lparams);

        final TextView labelTextView = new TextView(this);
        LinearLayout.LayoutParams lprms = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3);
        lprms.setMargins(10,0,0,0);
        labelTextView.setTypeface(null, Typeface.BOLD);
        // selectedItemId 0 marks the top level.
        labelTextView.setText(selectedItemId == 0 ? "Category:" : "Subcategory:");
        labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        labelTextView.setLayoutParams(lprms);

        final Spinner dynamicSpinner = new Spinner(this);
        lprms = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 7);
        dynamicSpinner.setLayoutParams(lprms);

        loadCategorySpinner(AppSession.getInstance().subscriberId, selectedItemId, dynamicSpinner, formQuestion.inactiveProductsIncluded);
        dynamicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long selectedId) {

                int textViewLimit = adapterView.getChildCount();
                if(textViewLimit > 0) {
                    ((TextView) adapterView.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                }

                int levelPosition = dynamicPromptLayout.indexOfChild((View)adapterView.getParent());
                // This drops all category rows and views below this level, so changing a parent
                // category discards its old subcategory chain.
                dynamicPromptLayout.removeViews(Integer.valueOf(categorySelectionLayout.getTag().toString()),
                                                dynamicPromptLayout.getChildCount() - Integer.valueOf(categorySelectionLayout.getTag().toString()));

                //check to see if any children subcategories are available
                if(selectedId > 0) {
                    int nodeCount = getCategoryCount(AppSession.getInstance().subscriberId, selectedId, formQuestion.inactiveProductsIncluded);
                    // A deeper level is added only when the count exceeds one. The call recurses
                    // through this same listener.
                    if(nodeCount > 1) {
                        addCategorySelectionControls(selectedId, dynamicPromptLayout, formQuestion, answerLayout);
                    }
                }

                List<Product> products = null;
                // -1 means nothing is chosen on this level. Products then come from the previous
                // level's selection, or from category 0 when there is none.
                if(selectedId != -1) {
                    products = OnSightDbRepository.getInstance().productDeepListByCategoryAndSubscriber(selectedId, AppSession.getInstance().subscriberId, formQuestion.inactiveProductsIncluded);
                }else{
                    if(levelPosition > 0) {
                        LinearLayout previousLayout = (LinearLayout)dynamicPromptLayout.getChildAt(levelPosition - 1);
                        // A previous row with more than one child is a category row whose child 1
                        // is its spinner.
                        if(previousLayout != null && previousLayout.getChildCount() > 1) {
                            Spinner categorySpinner = (Spinner) previousLayout.getChildAt(1);
                            selectedId = categorySpinner.getSelectedItemId();
                            products = OnSightDbRepository.getInstance().productDeepListByCategoryAndSubscriber(selectedId, AppSession.getInstance().subscriberId, formQuestion.inactiveProductsIncluded);
                        } else {
                            //default case
                            products = OnSightDbRepository.getInstance().productDeepListByCategoryAndSubscriber(0, AppSession.getInstance().subscriberId, formQuestion.inactiveProductsIncluded);
                        }
                    } else {
                        //default case
                        products = OnSightDbRepository.getInstance().productDeepListByCategoryAndSubscriber(0, AppSession.getInstance().subscriberId, formQuestion.inactiveProductsIncluded);
                    }
                }

                //check for account filtration
                if(AppSession.getInstance().hasSelectedAccountForm()) {
                    // Products are narrowed to those available to the selected account only when
                    // an account form is active.
                    products = OnSightDbRepository.getInstance().filterProductsByAccountAvailability(products, AppSession.getInstance().subscriberId, AppSession.getInstance().accountToFormId);
                }

                // Any other question type renders no product answers.
                switch(formQuestion.questionType) {
                    case "ProductNumberBoxes":
                        renderProductNumberBoxes(formQuestion, products, answerLayout);
                        break;
                    case "ProductDropDown":
                        renderProductDropDown(formQuestion, products, answerLayout);
                        break;
                    case "ProductTable":
                        renderProductTable(formQuestion, products, answerLayout);
                        break;
                    case "ProductSelectList":
                        renderProductSelectList(formQuestion, products, answerLayout);
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Do nothing.
            }
        });

        categorySelectionLayout.addView(labelTextView);
        categorySelectionLayout.addView(dynamicSpinner);
        // The tag is the index just past this row once it is added. For example, with 3 children
        // before the add, the row sits at index 3 and the tag is "4". A selection then removes
        // every deeper level from index 4 onward before new levels are built.
        categorySelectionLayout.setTag(String.valueOf((dynamicPromptLayout.getChildCount() + 1)));
        dynamicPromptLayout.addView(categorySelectionLayout);
    }

    private Date convertToDate(String rawDate)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);
        Date dt = new Date();
        try {
            // On a ParseException the current time is returned. Only ParseException is caught, so
            // other exceptions from parse propagate.
            dt = sdf.parse(rawDate);
        }catch(ParseException ex)
        {
            ex.printStackTrace();
        }

        return dt;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This persists unsaved answers before the activity goes away while the camera is open.
        if(cameraStarted) {//save the current screen's answers when destroyed while the camera is open
            SaveCurrentScreen();
        }

        // Deletion happens only when the activity is finishing, the form was not saved and mode is
        // not 2. It applies to a response with objectId 0 and a non-empty uniqueId.
        if(isFinishing() && !formSaved && mode != 2)
        {
            if(formResponse == null) {
                // With no response in memory, it is only reloaded by session id. Nothing is
                // deleted in this pass.
                formResponse = OnSightDbRepository.getInstance().getFormResponseByUniqueSessionId(uniqueSessionId);
            } else if(formResponse.objectId == 0L && !formResponse.uniqueId.isEmpty())  {

                OnSightDbRepository.getInstance().deleteFormResponse(formResponse.uniqueId);

            }

        }

    }

    private void SaveCurrentScreen()
    {
        SubscriberFormScreen subscriberFormScreen = null;
        // An empty screen spinner falls back to the first screen, so the form needs at least one
        // screen.
        if(screenSpinner.getCount() > 0) {
            subscriberFormScreen = (SubscriberFormScreen)screenSpinner.getSelectedItem();
        }else{
            subscriberFormScreen = currentForm.getScreens().get(0);
        }

        LinearLayout questionContainer = (LinearLayout)findViewById(R.id.questionsContainer);
        readScreen(subscriberFormScreen, getFormResponse(), questionContainer,false);

    }

    /**
     * Shows or dismisses a full screen transparent dialog
     * @param enabled true to show the dialog, false to dismiss it
     */
    public void showTransparentDialog(boolean enabled)
    {
        if(enabled) {
            // Each call with true creates a new dialog and replaces the reference, so a later
            // false dismisses only the most recent one. A false needs a prior true.
            this.transparentDialog = new Dialog(this);
            this.transparentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.transparentDialog.setContentView(R.layout.forms_transparent_dialog);
            Window window = this.transparentDialog.getWindow();
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // The dialog covers the whole screen with a fully transparent background and no
            // dimming.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setBackgroundDrawable(new ColorDrawable(0));
            this.transparentDialog.show();
        }else{
            this.transparentDialog.dismiss();
        }
    }


    /**
     * The result is truncated to an int. For example, 250 dp at density 2.0 gives 500 px.
     */
    public int dipToPx(int dipValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dipValue, getResources().getDisplayMetrics());
    }
}
