package mivoro.onsight;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.PlaceHolder;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.SubscriberFormQuestion;
import mivoro.onsight.models.SubscriberFormQuestionOption;
import mivoro.onsight.models.SubscriberFormQuestionResponse;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;

/**
 * Holds the next view id to hand out. Each render method takes one id per input view and
 * increments it, so the readers can find inputs again by counting up from a recorded start id.
 */
public class FormActivity extends BaseFragmentActivity {

    public int generatedId;

    /**
     * Collects one response per row and option from the table under the question. Rows and options
     * are read in the same nested order in which their ids were given out, so changing either loop
     * order would pair values with the wrong option.
     */
    private List<SubscriberFormQuestionResponse> readTable(SubscriberFormQuestion question, LinearLayout questionLayout) {

        TableLayout formTable;
        int startDynamicId;
        ArrayList<SubscriberFormQuestionResponse> formResponses = new ArrayList<>();
        // Expects child 2 of the question layout to hold a HorizontalScrollView at position 1,
        // with the TableLayout as its first child. Any other view tree fails the cast.
        HorizontalScrollView responseView = (HorizontalScrollView) (((LinearLayout)questionLayout.getChildAt(2)).getChildAt(1));
        formTable = (TableLayout)responseView.getChildAt(0);
        // The count and start id are stored as tags and read back through toString, so either an
        // Integer or a String tag parses.
        int numberOfRows = Integer.parseInt(formTable.getTag(R.id.numberOfProducts).toString());
        startDynamicId = Integer.parseInt(formTable.getTag(R.id.startDynamicId).toString());

        // Input views carry consecutive ids, one per option per row, starting at startDynamicId
        for (int k = 0; k<numberOfRows;k++)
        {
            for (SubscriberFormQuestionOption product:question.getOptions()) {
                // Post-increment: this view takes the current id, and the next option or row takes
                // the following one.
                View userResponseView = formTable.findViewById(startDynamicId++);
                String stringResponse="";
                PlaceHolder placeHolder = null;
                switch (product.questionOptionType) {
                    case "Date":
                        // Date and Photo inputs keep their PlaceHolder under a keyed tag because
                        // their plain tag is later set to the option object.
                        placeHolder = (PlaceHolder) userResponseView.getTag(R.id.placeHolderLocation);
                        if (userResponseView.getTag(R.id.selectedDateLocation) != null) {
                            Calendar date = (Calendar) userResponseView.getTag(R.id.selectedDateLocation);

                            SimpleDateFormat sdf = new SimpleDateFormat(AppConfiguration.PreferredShortDateFormat);
                            stringResponse = sdf.format(date.getTime());
                        }
                        Log.d("Product Table Read", String.format("Field reported value of %s", stringResponse));
                        break;
                    case "Text":
                        placeHolder = (PlaceHolder) userResponseView.getTag();
                        stringResponse = ((EditText)userResponseView).getText().toString();
                        Log.d("Product Table Read", String.format("Field reported value of %s", stringResponse));
                        break;
                    case "DropDown":
                        placeHolder = (PlaceHolder) userResponseView.getTag();
                        Spinner dropDownResponseView = (Spinner) userResponseView;
                        // Position 0 is the "Select Option" prompt, so only a later position
                        // counts as an answer. The prompt leaves the response empty.
                        if (dropDownResponseView.getSelectedItemPosition()>0)
                        {
                            stringResponse =dropDownResponseView.getSelectedItem().toString();
                        }
                        Log.d("Product Table Read", String.format("Field reported value of %s", stringResponse));
                        break;
                    case "Number":
                        placeHolder = (PlaceHolder) userResponseView.getTag();
                        stringResponse =((EditText)userResponseView).getText().toString();
                        Log.d("Product Table Read", String.format("Field reported value of %s", stringResponse));
                        break;
                    case "Photo":
                        placeHolder = (PlaceHolder) userResponseView.getTag(R.id.placeHolderLocation);
                        if (userResponseView.getTag(R.id.photoUrl)!=null) {
                            stringResponse = userResponseView.getTag(R.id.photoUrl).toString();

                            // A picked image that is not already under the local asset path is
                            // copied there, and the returned path is stored instead of the
                            // original one.
                            if (!this.imagePathIsLocal(stringResponse))
                            {
                                stringResponse = Utility.CopyImageToLocalPath(stringResponse, AppConfiguration.getInstance().AssetDestinationPath + File.separator);
                            }
                        }
                        Log.d("Product Table Read", String.format("Field reported value of %s", stringResponse));
                        break;
                    case "TextArea":
                        placeHolder = (PlaceHolder) userResponseView.getTag();
                        stringResponse = ((EditText)userResponseView).getText().toString();
                        Log.d("Product Table Read", String.format("Field reported value of %s", stringResponse));
                        break;
                }

                // This probe carries only the key fields: question, row, option and subscriber. It
                // is matched against cached responses through indexOf, so the lookup depends on
                // how SubscriberFormQuestionResponse defines equals.
                SubscriberFormQuestionResponse response = new SubscriberFormQuestionResponse();
                response.formQuestionId = question.objectId;
                // placeHolder is set only by the six option types handled above. Any other type
                // leaves it null at this point.
                response.rowId = placeHolder.row.objectId;
                response.formQuestionOptionId = product.objectId;
                response.subscriberId = AppSession.getInstance().subscriberId;

                int index = this.getFormResponse().getFormQuestionResponses().indexOf(response);
                SubscriberFormQuestionResponse cachedResponse = null;
                if (index >= 0)
                    cachedResponse = this.getFormResponse().getFormQuestionResponses().get(index);

                // An existing cached response is always overwritten, even with an empty value, and
                // its optionData is cleared. A new response is created only when the field has a
                // value, so untouched blank fields add nothing.
                if (cachedResponse != null)
                {
                    cachedResponse.optionValue = stringResponse;
                    cachedResponse.optionData = "";
                    formResponses.add(cachedResponse);
                }
                else if (!stringResponse.isEmpty())
                    formResponses.add(new SubscriberFormQuestionResponse(placeHolder, stringResponse, ""));
            }
        }

        return formResponses;
    }

    /**
     * Builds one bold label and one input per product, using only the first option of the
     * question. Both columns are cleared first, so rendering again replaces the old views instead
     * of appending to them.
     */
    private void renderProductNumberBoxes(SubscriberFormQuestion question, List<Product> products, LinearLayout generatedDynamicLayout) {
        LinearLayout productNumberLabelsLayout = (LinearLayout) ((LinearLayout) generatedDynamicLayout.getChildAt(2)).getChildAt(0);
        LinearLayout productNumberLayout = (LinearLayout) ((LinearLayout) generatedDynamicLayout.getChildAt(2)).getChildAt(1);

        SubscriberFormQuestionOption option = question.getOptions().get(0);
        productNumberLabelsLayout.removeAllViews();
        productNumberLayout.removeAllViews();

        //Set Helper Vars
        productNumberLayout.setTag(R.id.numberOfProducts, products.size());
        // Record the first id before the loop hands any out. Together with the product count, this
        // lets readProductNumberBoxes rebuild the id range. For example, with a start of 500 and 3
        // products, it reads ids 500, 501 and 502.
        productNumberLayout.setTag(R.id.startDynamicId, generatedId);

        for (Product product : products) {
            option = question.getOptions().get(0);

            // Same key probe as in the readers, but keyed by product, so a value saved earlier is
            // shown in the new input.
            SubscriberFormQuestionResponse response = new SubscriberFormQuestionResponse();
            response.formQuestionId = question.objectId;
            response.productId = product.objectId;
            response.formQuestionOptionId = option.objectId;
            response.subscriberId = AppSession.getInstance().subscriberId;

            String cachedValue = "";
            SubscriberFormQuestionResponse cachedResponse = null;

            int foundResponseIndex = this.getFormResponse().getFormQuestionResponses().indexOf(response);
            if (foundResponseIndex >= 0) {
                cachedResponse = this.getFormResponse().getFormQuestionResponses().get(foundResponseIndex);
                cachedValue = cachedResponse.optionValue;
            }

            //Set Product Labels
            TextView productLabelTextView;
            productLabelTextView = new TextView(FormActivity.this);

            LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,50); //Height
            int left_margin = 10;   int top_margin = 10; int right_margin = 10;  int bottom_margin = 10;
            tvParams.setMargins(left_margin, top_margin, right_margin, bottom_margin);

            productLabelTextView.setHeight(50);
            productLabelTextView.setGravity(Gravity.START);
            productLabelTextView.setTypeface(null, Typeface.BOLD);
            productLabelTextView.setText(product.name);
            productLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
            productLabelTextView.setLayoutParams(tvParams);

            productNumberLabelsLayout.addView(productLabelTextView);

            switch (option.questionOptionType) {

                case "TextArea":
                    EditText finalProductNumberAreaView = new EditText(FormActivity.this);
                    LinearLayout.LayoutParams areaParams = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            300, getResources()
                                    .getDisplayMetrics()), 50); //Height
                    int textAreaLeftMargins = 10;
                    int textAreaTopMargins = 10;

                    areaParams.setMargins(textAreaLeftMargins,textAreaTopMargins,textAreaLeftMargins,textAreaTopMargins);
                    // The PlaceHolder records the id this view is about to receive, before the
                    // increment on the next line.
                    finalProductNumberAreaView.setTag(new PlaceHolder(generatedId, option, product));
                    finalProductNumberAreaView.setId(generatedId++);
                    finalProductNumberAreaView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                    finalProductNumberAreaView.setText(cachedValue);
                    finalProductNumberAreaView.setLayoutParams(areaParams);
                    finalProductNumberAreaView.setMaxLines(0);
                    finalProductNumberAreaView.setWidth(dipToPx(400));
                    finalProductNumberAreaView.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    finalProductNumberAreaView.setSelectAllOnFocus(true);
                    // This replaces the PlaceHolder tag set above with the option object.
                    finalProductNumberAreaView.setTag(option);
                    finalProductNumberAreaView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                    productNumberLayout.addView(finalProductNumberAreaView);

                    break;
                case "Text":

                    EditText finalProductNumberEditTextView = new EditText(FormActivity.this);
                    LinearLayout.LayoutParams etParams = new LinearLayout.LayoutParams(300, 50); //Height
                    int editTextLeftMargins = 10;
                    int editTextTopMargins = 10;

                    etParams.setMargins(editTextLeftMargins,editTextTopMargins,editTextLeftMargins,editTextTopMargins);
                    finalProductNumberEditTextView.setTag(new PlaceHolder(generatedId, option, product));
                    finalProductNumberEditTextView.setId(generatedId++);
                    finalProductNumberEditTextView.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources()
                            .getDisplayMetrics()));
                    finalProductNumberEditTextView.setHeight(50);
                    finalProductNumberEditTextView.setText(cachedValue);
                    finalProductNumberEditTextView.setLines(1);
                    finalProductNumberEditTextView.setInputType(InputType.TYPE_CLASS_TEXT);
                    finalProductNumberEditTextView.setGravity(Gravity.CENTER_VERTICAL);
                    finalProductNumberEditTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                    finalProductNumberEditTextView.setLayoutParams(etParams);

                    productNumberLayout.addView(finalProductNumberEditTextView);

                    break;
                case "Number":
                    EditText finalProductNumberEditView = new EditText(FormActivity.this);
                    LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(100, 50); //Height
                    int numberBoxSideMargins = 10;
                    int numberBoxTopMargins = 10;

                    numberParams.setMargins(numberBoxSideMargins,numberBoxTopMargins,numberBoxSideMargins,numberBoxTopMargins);
                    finalProductNumberEditView.setTag(new PlaceHolder(generatedId, option, product));
                    finalProductNumberEditView.setId(generatedId++);
                    finalProductNumberEditView.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources()
                            .getDisplayMetrics()));
                    finalProductNumberEditView.setHeight(dipToPx(50));
                    finalProductNumberEditView.setText(cachedValue);
                    finalProductNumberEditView.setInputType(InputType.TYPE_CLASS_NUMBER);
                    finalProductNumberEditView.setGravity(Gravity.START);
                    finalProductNumberEditView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                    finalProductNumberEditView.setLayoutParams(numberParams);

                    productNumberLayout.addView(finalProductNumberEditView);

                    break;

                case "Date":

                    final Button finalProductNumberLayoutButtonView = new Button(FormActivity.this);
                    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(300, 50); //Height
                    int buttonLeftMargins = 10;
                    int buttonTopMargins = 10;

                    buttonParams.setMargins(buttonLeftMargins,buttonTopMargins,buttonLeftMargins,buttonTopMargins);
                    // The PlaceHolder goes under a keyed tag so that it survives setTag(option)
                    // further down.
                    finalProductNumberLayoutButtonView.setTag(R.id.placeHolderLocation, new PlaceHolder(generatedId, option, product));
                    finalProductNumberLayoutButtonView.setId(generatedId++);
                    finalProductNumberLayoutButtonView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);

                    // With no cached value, the button shows the select_date prompt and has no
                    // selectedDateLocation tag, so reading it back gives an empty string.
                    finalProductNumberLayoutButtonView.setText((cachedResponse == null || cachedValue.equals("")) ? this.getText(R.string.select_date) : cachedValue);
                    if (!(cachedResponse == null || cachedValue.equals("")))
                        finalProductNumberLayoutButtonView.setTag(R.id.selectedDateLocation, this.createCalendarWithDate(cachedValue));

                    finalProductNumberLayoutButtonView.setLayoutParams(buttonParams);
                    finalProductNumberLayoutButtonView.setTag(option);

                    finalProductNumberLayoutButtonView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            DatePickerFragment newFragment = new DatePickerFragment();
                            // The date picker is handed this button so that the chosen date can be
                            // attached to it.
                            newFragment.show(getFragmentManager(), "datePicker", finalProductNumberLayoutButtonView, false);
                        }
                    });

                    productNumberLayout.addView(finalProductNumberLayoutButtonView);
                    break;
                case "DropDown":
                    Spinner finalProductNumberSpinnerView = new Spinner(FormActivity.this);
                    LinearLayout.LayoutParams dropDownParams = new LinearLayout.LayoutParams(dipToPx(300), dipToPx(50)); //Height
                    int dropDownLeftMargins = 10;
                    int dropDownTopMargins = 10;

                    dropDownParams.setMargins(dropDownLeftMargins,dropDownTopMargins,dropDownLeftMargins,dropDownTopMargins);
                    finalProductNumberSpinnerView.setTag(new PlaceHolder(generatedId, option, product));
                    finalProductNumberSpinnerView.setId(generatedId++);

                    finalProductNumberSpinnerView.setLayoutParams(dropDownParams);
                    finalProductNumberSpinnerView.setTag(option);

                    // The prompt is put in front of the pipe-separated option values. The pipe is
                    // escaped because split takes a regex. For example, a value of "Red|Blue"
                    // gives ["Select Option", "Red", "Blue"].
                    String []options = ("Select Option" + "|" + option.value).split("\\|");

                    finalProductNumberSpinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }

                        @Override
                        public void onItemSelected(AdapterView<?> p1, View p2, int p3, long p4) {
                            // The spinner may not have a child view yet when the listener fires,
                            // so the selected item's text is resized only if one exists.
                            if (p1.getChildCount() > 0) {

                                TextView currentSelectedItem = ((TextView) p1.getChildAt(0));
                                currentSelectedItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            }
                        }
                    });

                    ArrayAdapter<String> dataAdapterSpinner = new ArrayAdapter<>(FormActivity.this, R.layout.form_spinner_template, options);
                    finalProductNumberSpinnerView.setAdapter(dataAdapterSpinner);

                    if (!(cachedResponse == null || cachedValue.equals("")))
                    {
                        // The cached text is matched against the adapter entries to restore the
                        // selection.
                        finalProductNumberSpinnerView.setSelection(dataAdapterSpinner.getPosition(cachedValue));
                    }

                    productNumberLayout.addView(finalProductNumberSpinnerView);

                    break;
                case "Photo":
                    ImageButton finalProductNumberLayoutImageView = new ImageButton(FormActivity.this);
                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(300, 50); //Height
                    int photoSideMargins = 10;
                    int photoTopMargins = 10;

                    imageParams.setMargins(photoSideMargins,photoTopMargins,photoSideMargins,photoTopMargins);
                    finalProductNumberLayoutImageView.setTag(R.id.placeHolderLocation, new PlaceHolder(generatedId, option, product));

                    // With no cached photo, the camera icon is shown and no photoUrl tag is set,
                    // so reading it back gives an empty string.
                    if (cachedResponse == null || cachedValue.equals("")) {
                        finalProductNumberLayoutImageView.setImageResource(R.drawable.camera_icon);
                    }
                    else {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inPurgeable = true;
                        opts.inInputShareable = true;
                        // A cached photo value is treated as a file name relative to the asset
                        // destination folder.
                        Bitmap bm = BitmapFactory.decodeFile(AppConfiguration.getInstance().AssetDestinationPath + File.separator + cachedValue, opts);
                        // The preview is scaled to 75 dp square, ignoring the image's aspect
                        // ratio.
                        Bitmap small=Bitmap.createScaledBitmap(bm, dipToPx(75),dipToPx(75), false);
                        BitmapDrawable drawable = new BitmapDrawable(getResources(),small);

                        // Readers take the stored photo value from this tag, not from the
                        // drawable.
                        finalProductNumberLayoutImageView.setTag(R.id.photoUrl, cachedValue);
                        finalProductNumberLayoutImageView.setImageDrawable(drawable);
                    }

                    // Unlike the other types, the id is assigned only after the image is set up.
                    // It is still exactly one id for this product.
                    finalProductNumberLayoutImageView.setId(generatedId++);
                    finalProductNumberLayoutImageView.setLayoutParams(imageParams);
                    finalProductNumberLayoutImageView.setTag(option);
                    finalProductNumberLayoutImageView.setMaxWidth(dipToPx(250));
                    finalProductNumberLayoutImageView.setMinimumHeight(dipToPx(250));
                    finalProductNumberLayoutImageView.setMaxHeight(dipToPx(250));
                    finalProductNumberLayoutImageView.setMinimumHeight(dipToPx(250));

                    finalProductNumberLayoutImageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // The picker is started with request code 1337, which identifies its
                            // result when it comes back.
                            openPictureChooserIntent(1337);
                        }


                    });
                    productNumberLayout.addView(finalProductNumberLayoutImageView);
                    break;
                default:

                    break;
            }


        }
    }

    /**
     * Reads back the inputs built by renderProductNumberBoxes. It walks numberOfProducts
     * consecutive ids from startDynamicId in the same order they were assigned, so every product
     * must have taken exactly one id when it was rendered.
     */
    private List<SubscriberFormQuestionResponse> readProductNumberBoxes(SubscriberFormQuestion question, LinearLayout generatedDynamicLayout) {

        ArrayList<SubscriberFormQuestionResponse> formResponses = new ArrayList<>();

        // layouts
        LinearLayout productNumberLayout = (LinearLayout) ((LinearLayout) generatedDynamicLayout.getChildAt(2)).getChildAt(1);

        SubscriberFormQuestionOption option = question.getOptions().get(0);

        //Set Helper Vars
        int startDynamicId;
        int numberOfProducts;
        numberOfProducts = Integer.parseInt(productNumberLayout.getTag(R.id.numberOfProducts).toString());
        startDynamicId = Integer.parseInt(productNumberLayout.getTag(R.id.startDynamicId).toString());

        for (int k = 0; k<numberOfProducts;++k) {

            View userResponseView = productNumberLayout.findViewById(startDynamicId++);
            String stringResponse="";
            PlaceHolder placeHolder = null;
            switch (option.questionOptionType) {

                case "Date":
                    placeHolder = (PlaceHolder) userResponseView.getTag(R.id.placeHolderLocation);
                    if (userResponseView.getTag(R.id.selectedDateLocation) != null) {
                        Calendar date = (Calendar) userResponseView.getTag(R.id.selectedDateLocation);

                        // The boxes format dates with PreferredRecordDateFormat, while readTable
                        // uses PreferredShortDateFormat.
                        SimpleDateFormat sdf = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);
                        stringResponse = sdf.format(date.getTime());
                    }
                    Log.d("Product Number Boxes", String.format("Field reported value of %s", stringResponse));
                    break;
                case "Text":
                    placeHolder = (PlaceHolder) userResponseView.getTag();
                    stringResponse = ((EditText)userResponseView).getText().toString();
                    Log.d("Product Number Boxes", String.format("Field reported value of %s", stringResponse));
                    break;
                case "DropDown":
                    placeHolder = (PlaceHolder) userResponseView.getTag();
                    Spinner dropDownResponseView = (Spinner) userResponseView;
                    if (dropDownResponseView.getSelectedItemPosition()>0)
                    {
                        stringResponse =dropDownResponseView.getSelectedItem().toString();
                    }
                    Log.d("Product Number Boxes", String.format("Field reported value of %s", stringResponse));
                    break;
                case "Number":
                    placeHolder = (PlaceHolder) userResponseView.getTag();
                    stringResponse =((EditText)userResponseView).getText().toString();
                    Log.d("Product Number Boxes", String.format("Field reported value of %s", stringResponse));
                    break;
                case "Photo":
                    placeHolder = (PlaceHolder) userResponseView.getTag(R.id.placeHolderLocation);
                    if (userResponseView.getTag(R.id.photoUrl)!=null) {
                        stringResponse = userResponseView.getTag(R.id.photoUrl).toString();
                    }
                    Log.d("Product Number Boxes", String.format("Field reported value of %s", stringResponse));
                    break;
                case "TextArea":
                    placeHolder = (PlaceHolder) userResponseView.getTag();
                    stringResponse = ((EditText)userResponseView).getText().toString();
                    Log.d("Product Number Boxes", String.format("Field reported value of %s", stringResponse));
                    break;
            }

            SubscriberFormQuestionResponse response = new SubscriberFormQuestionResponse();
            response.formQuestionId = question.objectId;
            // The key uses the product from the PlaceHolder rather than a row id, matching the
            // probe in renderProductNumberBoxes.
            response.productId = placeHolder.product.objectId;
            response.formQuestionOptionId = option.objectId;
            response.subscriberId = AppSession.getInstance().subscriberId;

            int index = this.getFormResponse().getFormQuestionResponses().indexOf(response);
            SubscriberFormQuestionResponse cachedResponse = null;
            if (index >= 0)
                cachedResponse = this.getFormResponse().getFormQuestionResponses().get(index);

            if (cachedResponse != null) {
                cachedResponse.optionValue = stringResponse;
                cachedResponse.optionData = "";
                formResponses.add(cachedResponse);
            }
            else if (!stringResponse.isEmpty())
                formResponses.add(new SubscriberFormQuestionResponse(placeHolder, stringResponse, ""));

        }

        return formResponses;

    }

    /**
     * Fills the product spinner for a single-choice question and restores an earlier choice. The
     * cached response's optionData holds the chosen product's objectId as a decimal string.
     */
    private void renderProductDropDown(SubscriberFormQuestion question, List<Product> products, LinearLayout generatedDynamicLayout) {

        // The probe has no product or row id, because a question like this has only one answer.
        SubscriberFormQuestionResponse response = new SubscriberFormQuestionResponse();
        response.formQuestionId = question.objectId;
        response.formQuestionOptionId = question.getOptions().get(0).objectId;
        response.subscriberId = AppSession.getInstance().subscriberId;

        int foundResponseIndex = this.getFormResponse().getFormQuestionResponses().indexOf(response);
        SubscriberFormQuestionResponse cachedResponse;
        Product selectedProduct = null;
        if (foundResponseIndex >= 0) {
            cachedResponse = this.getFormResponse().getFormQuestionResponses().get(foundResponseIndex);

            // An empty optionData means nothing was chosen before, so there is no product to look
            // up.
            if (!cachedResponse.optionData.isEmpty())
                selectedProduct = OnSightDbRepository.getInstance().getProductByObjectId(Long.parseLong(cachedResponse.optionData));
        }

        // Expects the spinner at position 1 inside child 2 of the question layout.
        Spinner productSpinner = (Spinner) ((LinearLayout) generatedDynamicLayout.getChildAt(2)).getChildAt(1);
        // The spinner takes one id from generatedId, and its PlaceHolder has no product.
        productSpinner.setTag(new PlaceHolder(generatedId, question.getOptions().get(0)));
        productSpinner.setId(generatedId++);

        productSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

            @Override
            public void onItemSelected(AdapterView<?> p1, View p2, int p3, long p4) {
                if (p1.getChildCount() > 0) {

                    TextView currentSelectedItem = ((TextView) p1.getChildAt(0));
                    currentSelectedItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                }
            }
        });

        // The prompt entry is inserted into the caller's list itself, at index 0. Position 0
        // therefore stays the "no product" choice.
        products.add(0, new Product("[Select Product]", 0));
        ArrayAdapter<Product> dataAdapterSpinner = new ArrayAdapter<>(FormActivity.this, R.layout.form_spinner_template, products);
        productSpinner.setAdapter(dataAdapterSpinner);
        if (selectedProduct != null)
            productSpinner.setSelection(dataAdapterSpinner.getPosition(selectedProduct));

    }

}
