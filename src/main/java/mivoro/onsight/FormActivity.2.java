package mivoro.onsight;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import mivoro.onsight.models.PlaceHolder;
import mivoro.onsight.models.SubscriberFormQuestion;
import mivoro.onsight.models.SubscriberFormQuestionOption;
import mivoro.onsight.models.SubscriberFormQuestionResponse;
import mivoro.onsight.models.SubscriberFormScreen;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;

/**
 * Activity that renders the questions of a form screen as views, fills them from saved responses,
 * and disables them when mode is 2.
 */
public class FormActivity extends BaseFragmentActivity {

    private static final String[] EMPTY_STRING = new String[0];

    /**
     * Question layout that a picture from the chooser is to be added to.
     */
    public LinearLayout dynamicPhotoLayout;
    private Uri outputFileUri;
    int photoCounter = 0;
    /**
     * Index of the question whose photo button was pressed last. It is compared with photoCounter
     * during the next render.
     */
    int selectedPhoto = 0;

    /**
     * Next view id to hand out. renderScreen only increments it and never resets it, so ids keep
     * rising across re-renders.
     */
    public int generatedId =0;

    /**
     * When true, the next render attaches the photo at outputFileUri to the question at
     * selectedPhoto, and the flag is then cleared.
     */
    private boolean destroyed= false;

    /**
     * A value of 2 renders the form read-only; any other value leaves the controls enabled.
     */
    private int mode = 0;

    public LinearLayout dynamicDrawLayout;

    ImageView signatureImage;

    /**
     * Rebuilds the question container for one screen. A template is chosen per question type. An
     * unknown type adds nothing, but it still counts toward photoCounter.
     */
    private void renderScreen(SubscriberFormScreen screen) {


        LinearLayout questContainer = (LinearLayout) findViewById(R.id.questionsContainer);

        // controls are enabled unless mode is 2
        boolean enabled = this.mode !=2;

        // Clearing first means a re-render replaces every question instead of appending to them.
        questContainer.removeAllViews();


        // Reset so that photoCounter tracks each question's child index in questContainer.
        photoCounter = 0;

        // loop through the questions on the form and load each question by type
        List<SubscriberFormQuestion> questions = screen.getFormQuestions();


        for (final SubscriberFormQuestion quest : questions) {

            Log.d("FormActivity", "FormActivity renderScreen questionType: " + quest.questionType);


            String questionType = quest.questionType;
            switch (questionType) {
                case "ProductNumberBoxes": {

                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_product_number_boxes_layout, questContainer, true);
                    // inflate with attachToRoot true returns the root that was passed in, so
                    // coreLayout is questContainer itself. The question layout just added is its
                    // last child. The photo selection below relies on each question adding exactly
                    // one child here.
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);

                    if (questLayout != null) {
                        TextView tView = ((TextView) questLayout.getChildAt(0));
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);

                        LinearLayout catLayout = (LinearLayout) questLayout.getChildAt(1);

                        // by default remove all layouts in the category layout
                        catLayout.removeAllViews();

                        // A lowestCategoryId of 0 means no preset category, so selection controls
                        // start at level 0. Otherwise the preset id is handed on to show that
                        // hierarchy.
                        if (quest.lowestCategoryId == 0) {
                            addCategorySelectionControls(0, catLayout, quest, questLayout);
                        } else {
                            showPreselectedProductCategoryHierarchy(quest.lowestCategoryId, catLayout, quest, questLayout);
                        }

                        // setEnabled on a layout changes that view only; Android does not pass it
                        // down to child views.
                        questLayout.setEnabled(enabled);
                    }

                    break;
                }

                case "ProductDropDown": {

                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_product_dropdown_layout, questContainer, true);
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);

                    if (questLayout != null) {
                        TextView tView = ((TextView) questLayout.getChildAt(0));
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);

                        LinearLayout catLayout = (LinearLayout) questLayout.getChildAt(1);

                        // by default remove all layouts in the category layout
                        catLayout.removeAllViews();

                        if (quest.lowestCategoryId == 0) {
                            addCategorySelectionControls(0, catLayout, quest, questLayout);
                        } else {
                            showPreselectedProductCategoryHierarchy(quest.lowestCategoryId, catLayout, quest, questLayout);
                        }

                        questLayout.setEnabled(enabled);
                    }

                    break;
                }

                case "ProductSelectList": {

                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_product_selectlist_layout, questContainer, true);
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);


                    if (questLayout != null) {

                        TextView tView = ((TextView) questLayout.getChildAt(0));
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);

                        // Get layout for category
                        LinearLayout catLayout = (LinearLayout) questLayout.getChildAt(1);

                        // by default remove all layouts in the category layout
                        catLayout.removeAllViews();

                        if (quest.lowestCategoryId == 0) {
                            addCategorySelectionControls(0, catLayout, quest, questLayout);
                        } else {
                            showPreselectedProductCategoryHierarchy(quest.lowestCategoryId, catLayout, quest, questLayout);
                        }

                        //set layout enabled property
                        questLayout.setEnabled(enabled);
                    }


                    break;
                }


                case "Table": {


                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_table_layout, questContainer, true);
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);

                    if (questLayout != null) {

                        TextView tView = ((TextView) questLayout.getChildAt(0));
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);

                        // Table rows are built from the question itself by showTableRowsHierarchy.
                        showTableRowsHierarchy(quest, questLayout);

                        questLayout.setEnabled(enabled);
                    }

                    break;
                }

                case "ProductTable": {

                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_product_table_layout, questContainer, true);
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);

                    if (questLayout != null) {
                        LinearLayout catLayout = (LinearLayout) questLayout.getChildAt(1);
                        catLayout.removeAllViews();

                        TextView tView = ((TextView) questLayout.getChildAt(0));
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);

                        if (quest.lowestCategoryId == 0) {
                            addCategorySelectionControls(0, catLayout, quest, questLayout);
                        } else {
                            showPreselectedProductCategoryHierarchy(quest.lowestCategoryId, catLayout, quest, questLayout);
                        }
                    }

                    //set layout enabled property
                    questLayout.setEnabled(enabled);

                    break;
                }

                case "NumberBoxes": {

                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_number_boxes_layout, questContainer, true);
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);

                    if (questLayout != null) {

                        TextView tView = ((TextView) questLayout.getChildAt(0));
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);

                        // Get layout for category
                        LinearLayout catLayout = (LinearLayout) ((LinearLayout) questLayout.getChildAt(1)).getChildAt(0);
                        // Child 1 holds two columns. Option labels go into its first child and
                        // number inputs into its second, one of each per option.
                        LinearLayout numBoxLayout = (LinearLayout) ((LinearLayout) questLayout.getChildAt(1)).getChildAt(1);

                        // The container tag keeps the id of the first box, and the boxes then take
                        // consecutive ids. Example: generatedId 7 with three options gives boxes
                        // 7, 8 and 9, and a tag of 7.
                        numBoxLayout.setTag(generatedId);

                        for (SubscriberFormQuestionOption option : quest.getOptions()) {

                            SubscriberFormQuestionResponse qRes = new SubscriberFormQuestionResponse();
                            qRes.formQuestionId = quest.objectId;

                            qRes.formQuestionOptionId = option.objectId;
                            qRes.subscriberId = AppSession.getInstance().subscriberId;
                            String responseValue = "";
                            // An option without a saved response shows an empty box.
                            int index = getFormResponse().getFormQuestionResponses().indexOf(qRes);
                            if (index >= 0) {
                                responseValue = getFormResponse().getFormQuestionResponses().get(index).optionValue;
                            }


                            TextView optionNameTextView = new TextView(this);

                            // Sizes given here are in pixels, not dp.
                            LinearLayout.LayoutParams qParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 50);
                            qParams.setMargins(10, 10, 10, 10);
                            optionNameTextView.setHeight(50);
                            optionNameTextView.setGravity(Gravity.START);
                            optionNameTextView.setTypeface(null, Typeface.BOLD);
                            optionNameTextView.setText(option.name);
                            optionNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            optionNameTextView.setLayoutParams(qParams);

                            catLayout.addView(optionNameTextView);

                            final EditText editText = new EditText(this);

                            LinearLayout.LayoutParams eParams = new LinearLayout.LayoutParams(100, 50);
                            eParams.setMargins(10, 10, 10, 10);
                            editText.setWidth(100);
                            editText.setHeight(50);
                            editText.setText(responseValue);
                            editText.setTextColor(Color.BLACK);

                            // The PlaceHolder carries the same number as the view id set on the
                            // next line, so a view can be traced back to its option either way.
                            // generatedId must be read before it is incremented. Example: with
                            // generatedId 7, the tag holds 7, the id is 7 and the counter moves on
                            // to 8.
                            editText.setTag(new PlaceHolder(generatedId, option));
                            editText.setId(generatedId++);

                            // TYPE_CLASS_NUMBER brings up a numeric keyboard.
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER);

                            editText.setGravity(Gravity.START);
                            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            editText.setLayoutParams(eParams);

                            numBoxLayout.addView(editText);

                            numBoxLayout.setEnabled(enabled);


                        }
                    }

                    break;
                }


                case "Date": {


                    // Date, Number, Text, TextArea, DropDown and Draw all read the first option,
                    // so these question types need at least one option.
                    SubscriberFormQuestionOption optionDate = (SubscriberFormQuestionOption) quest.getOptions().get(0);
                    SubscriberFormQuestionResponse qRespDate = new SubscriberFormQuestionResponse();
                    qRespDate.formQuestionId = quest.objectId;
                    qRespDate.formQuestionOptionId = optionDate.objectId;
                    qRespDate.subscriberId = AppSession.getInstance().subscriberId;
                    SubscriberFormQuestionResponse sfqRes = null;
                    String optionDateValue = "";
                    // The probe carries the question id, option id and subscriber id. indexOf
                    // finds a saved response through the response class's equals, and -1 leaves
                    // the default value.
                    int index = getFormResponse().getFormQuestionResponses().indexOf(qRespDate);

                    if (index >= 0) {
                        sfqRes = getFormResponse().getFormQuestionResponses().get(index);
                        // Only the part before the first "T" is kept, which drops the time portion
                        // of a date-time value. A value without a T is kept whole.
                        optionDateValue = sfqRes.optionValue.split("T")[0];
                    }
                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_date_layout, questContainer, true);
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);


                    if (questLayout != null) {

                        TextView tView = ((TextView) questLayout.getChildAt(0));
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);

                        Button dateSelect = ((Button) questLayout.getChildAt(1));

                        // The PlaceHolder goes under a keyed tag, so the selected date can sit
                        // under its own key, selectedDateLocation, on the same button.
                        dateSelect.setTag(R.id.placeHolderLocation, new PlaceHolder(generatedId, optionDate));
                        dateSelect.setId(generatedId++);

                        final Button finalDateSelect = dateSelect;
                        dateSelect.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DatePickerFragment newFragment = new DatePickerFragment();
                                newFragment.show(getFragmentManager(), "datePicker", finalDateSelect, false);
                            }
                        });

                        CharSequence defaultText = getText(R.string.select_date);

                        // The saved date replaces the select_date prompt only when a non-empty
                        // value was found.
                        if (sfqRes != null && !optionDateValue.equals("")) {
                            defaultText = optionDateValue;
                        }
                        dateSelect.setText(defaultText);
                        dateSelect.setEnabled(this.mode != 2);


                        if (sfqRes != null && !optionDateValue.equals("")) {
                            // The calendar tag is set only when a saved date exists.
                            Calendar cldr = createCalendarWithDate(optionDateValue);
                            dateSelect.setTag(R.id.selectedDateLocation, cldr);

                        }
                        dateSelect.setEnabled(enabled);

                    }
                    break;
                }


                case "Number": {

                    SubscriberFormQuestionOption option = (SubscriberFormQuestionOption) quest.getOptions().get(0);

                    SubscriberFormQuestionResponse qRes = new SubscriberFormQuestionResponse();
                    qRes.formQuestionId = quest.objectId;
                    qRes.formQuestionOptionId = option.objectId;
                    qRes.subscriberId = AppSession.getInstance().subscriberId;
                    String responseValue = "";
                    int index = getFormResponse().getFormQuestionResponses().indexOf(qRes);
                    if (index >= 0) {
                        responseValue = getFormResponse().getFormQuestionResponses().get(index).optionValue;
                    }

                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_number_layout, questContainer, true);
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);

                    if (questLayout != null) {
                        TextView tView = ((TextView) questLayout.getChildAt(0));
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);
                        TextView textView = ((TextView) questLayout.getChildAt(1));
                        // Same pairing of PlaceHolder and view id as for number boxes, so a Number
                        // answer is found the same way.
                        textView.setTag(new PlaceHolder(generatedId, option));
                        textView.setId(generatedId++);
                        textView.setText((responseValue));

                        textView.setEnabled(enabled);

                    }
                    break;
                }

                case "Photo": {

                    // With no options, the probe uses a freshly constructed option. The problem is
                    // only logged and rendering carries on.
                    SubscriberFormQuestionOption defaultOption = (SubscriberFormQuestionOption) new SubscriberFormQuestionOption();
                    if (quest.getOptions().size() > 0) {
                        defaultOption = (SubscriberFormQuestionOption) quest.getOptions().get(0);
                    } else {
                        Log.e("Question Option", String.format("Could not find Default option for form question with id %s and text %s", quest.objectId, quest.questionText));


                    }

                    SubscriberFormQuestionResponse sfqr = new SubscriberFormQuestionResponse();
                    sfqr.formQuestionId = quest.objectId;
                    sfqr.formQuestionOptionId = defaultOption.objectId;
                    sfqr.subscriberId = AppSession.getInstance().subscriberId;

                    // A photo question can hold several responses for one option, one per photo,
                    // so all matches are fetched rather than a single indexOf.
                    List<SubscriberFormQuestionResponse> originalQuestionResponses = getFormResponse().getMatchingFormQuestionResponses(sfqr);

                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_photo_layout, questContainer, true);
                    if (coreLayout == null) {
                        Log.e("Null Error", String.format("Variable 'coreLayout' is null"));
                        // A return here, or in any null check below, ends renderScreen. The
                        // remaining questions are not rendered and photoCounter is not
                        // incremented.
                        return;
                    }

                    final LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);


                    if (questLayout != null) {

                        TextView formQuestionTextView = (TextView) questLayout.getChildAt(0);
                        if (formQuestionTextView == null) {
                            Log.e("Null Error", String.format("Variable 'formQuestionTextView' is null"));
                            return;
                        }

                        formQuestionTextView.setText(Integer.toString(quest.position) + ". " + quest.questionText);

                        Button photoButton = (Button) questLayout.getChildAt(1);

                        if (photoButton == null) {
                            Log.e("Null Error", String.format("Variable 'photoButton' is null"));
                            return;
                        }
                        photoButton.setTag(R.id.placeHolderLocation, new PlaceHolder(generatedId, defaultOption));
                        photoButton.setId(generatedId++);
                        //set layout enabled property
                        photoButton.setEnabled(enabled);
                        final LinearLayout photoLayout = questLayout;
                        photoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dynamicPhotoLayout = photoLayout;
                                // dynamicPhotoLayout records which question layout the chosen
                                // picture belongs to, and is set before the chooser opens.
                                openPictureChooserIntent(1337);
                                // remember which question the photo is taken for
                                for (int i = 0; i < questContainer.getChildCount(); i++) {
                                    // selectedPhoto becomes the index of this question's layout
                                    // among questContainer's children. Because each question adds
                                    // one child, this equals the question's position in the list
                                    // and the value photoCounter had while it was rendered.
                                    LinearLayout ll = (LinearLayout) questContainer.getChildAt(i);

                                    if (photoLayout.equals(ll)) {
                                        selectedPhoto = i;
                                    }
                                }
                            }
                        });

                        // When disabled, the button is hidden and not merely greyed out, so no new
                        // photo can be taken.
                        if (!enabled)
                            photoButton.setVisibility(View.GONE);

                        for (SubscriberFormQuestionResponse sfqr_ : originalQuestionResponses) {

                            // Only the last path segment is kept. Example: "dir/sub/pic.jpg" gives
                            // "pic.jpg", and a value with no slash is used whole.
                            String[] components = sfqr_.optionValue.split("/");
                            String fileName = components[components.length - 1];

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPurgeable = true; // inPurgeable is used to free up memory while required
                            options.inInputShareable = true;

                            // Inflating into questLayout with attachToRoot true returns
                            // questLayout, so the new photo fragment is its last child.
                            LinearLayout cLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_photo_fragment_layout, questLayout, true);
                            if (cLayout == null) {
                                Log.e("Null Error", String.format("Variable 'cLayout' is null"));
                                return;
                            }

                            LinearLayout pLayout = (LinearLayout) cLayout.getChildAt(cLayout.getChildCount() - 1);
                            if (pLayout == null) {
                                Log.e("Null Error", String.format("Variable 'pLayout' is null"));
                                return;
                            }

                            final Button deletePhotoButton = (Button) pLayout.getChildAt(2);

                            if (deletePhotoButton == null) {
                                Log.e("Null Error", String.format("Variable 'deletePhotoButton' is null"));
                                return;
                            }
                            // Saved photos are tagged with the file name only, so a delete matches
                            // them against the url list by file name.
                            deletePhotoButton.setTag(R.id.photoUrl, fileName);
                            //set layout enabled property
                            deletePhotoButton.setEnabled(enabled);

                            deletePhotoButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // The delete button sits in a photo fragment whose parent is
                                    // the question layout. Removing the fragment takes the image
                                    // and its description with it.
                                    ViewGroup questFragment = (ViewGroup) v.getParent();
                                    if (questFragment == null) {
                                        Log.e("Null Error", String.format("Variable 'questionFragment' is null"));
                                        return;
                                    }

                                    ViewGroup coreParent = (ViewGroup) questFragment.getParent();
                                    if (coreParent == null) {
                                        Log.e("Null Error", String.format("Variable 'coreParent' is null"));
                                        return;
                                    }

                                    coreParent.removeView(questFragment);

                                    // Child 1 of the question layout is the photo button, which
                                    // holds the url list.
                                    Button photoButton = (Button) coreParent.getChildAt(1);
                                    if (photoButton != null) {
                                        //get string value from button tag, split and remove
                                        //and return the list back to the new tag
                                        String urlTag = (String) deletePhotoButton.getTag(R.id.photoUrl);
                                        String tagValue = (String) photoButton.getTag(R.id.photoUrl);
                                        String[] arr = new String[0];
                                        // The pipe is escaped because String.split takes a regex.
                                        // A null tag leaves an empty list, so nothing is kept.
                                        if (tagValue != null)
                                            arr = tagValue.split("\\|");

                                        String tagValueIds = (String) photoButton.getTag(R.id.photoDescriptionIds);
                                        String[] arrIds = new String[0];
                                        if (tagValueIds != null)
                                            arrIds = tagValueIds.split("\\|");
                                        String pString = "";
                                        String pStringIds = "";
                                        // photoUrl and photoDescriptionIds hold parallel
                                        // pipe-joined lists. Entry x of one pairs with entry x of
                                        // the other, so both are rebuilt in one pass and must keep
                                        // equal length. Every entry equal to urlTag is dropped,
                                        // not only the first.
                                        for (int x = 0; x < arr.length; x++) {

                                            if (arr[x].equals(urlTag) == false) {
                                                pString = pString + arr[x] + "|";
                                                pStringIds = pStringIds + arrIds[x] + "|";
                                            }
                                        }

                                        if (pString.length() > 0) {
                                            // Trim the trailing separator. Example: "a.jpg|b.jpg"
                                            // with ids "12|13", after deleting "b.jpg", leaves
                                            // "a.jpg" and "12".
                                            photoButton.setTag(R.id.photoUrl, pString.substring(0, pString.length() - 1));
                                            photoButton.setTag(R.id.photoDescriptionIds, pStringIds.substring(0, pStringIds.length() - 1));
                                        } else {
                                            // When nothing remains, both tags go back to null
                                            // rather than to an empty string.
                                            photoButton.setTag(R.id.photoUrl, null);
                                            photoButton.setTag(R.id.photoDescriptionIds, null);
                                        }
                                    } else {
                                        Log.e("Null Error", String.format("Variable 'photoButton' is null"));

                                    }
                                }
                            });

                            LinearLayout linearLayout = (LinearLayout) pLayout.getChildAt(1);
                            ImageView imageView = (ImageView) linearLayout.getChildAt(0);
                            // Saved photos are read from AssetDestinationPath joined with that
                            // file name. A missing or unreadable file makes decodeFile return
                            // null, and the image is then hidden.
                            Bitmap bitmap = BitmapFactory.decodeFile(AppConfiguration.getInstance().AssetDestinationPath + File.separator + fileName, options);
                            if (bitmap != null && imageView != null) {
                                // Thumbnails are forced to 250 by 250 pixels, so the aspect ratio
                                // is not kept. false turns off bilinear filtering.
                                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 250, 250, false);
                                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), scaled);
                                imageView.setImageDrawable(bitmapDrawable);
                            } else {
                                if (imageView != null)
                                    imageView.setVisibility(View.GONE);
                            }
                            // Each description field gets a fresh id so every photo's text can be
                            // read back separately.
                            EditText editText = (EditText) linearLayout.getChildAt(1);
                            if (editText == null) {
                                Log.e("Null Error", String.format("Variable 'editText' is null"));
                                return;
                            }
                            editText.setId(generatedId++);


                            // The description saved with the photo lives in optionData, while
                            // optionValue holds its path.
                            editText.setText(sfqr_.optionData);
                            editText.setTextColor(Color.BLACK);
                            editText.setEnabled(enabled);

                        }

                        // add the photo that was just taken for this question, if any
                        if (destroyed && photoCounter == selectedPhoto) {
                            // destroyed is cleared first so the pending photo is attached once
                            // only, to the question whose index matches selectedPhoto.
                            destroyed = false;
                            // outputFileUri must be set whenever destroyed is true. Its full path
                            // is used directly, while saved photos are looked up by file name
                            // under AssetDestinationPath.
                            String path = outputFileUri.getPath();

                            LinearLayout cLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_photo_fragment_layout, questLayout, true);
                            if (cLayout == null) {
                                Log.e("Null Error", String.format("Variable 'cLayout' is null"));
                                return;
                            }

                            LinearLayout pLayout = (LinearLayout) cLayout.getChildAt(cLayout.getChildCount() - 1);
                            if (pLayout == null) {
                                Log.e("Null Error", String.format("Variable 'pLayout' is null"));
                                return;
                            }

                            Button deletePhotoButton = (Button) pLayout.getChildAt(0);

                            if (deletePhotoButton == null) {
                                Log.e("Null Error", String.format("Variable 'deletePhotoButton' is null"));
                                return;
                            }
                            // This tag holds the full path, so the delete handler compares that
                            // full string against the photo button's url list.
                            deletePhotoButton.setTag(R.id.photoUrl, path);
                            deletePhotoButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    ViewGroup questFragment = (ViewGroup) v.getParent();
                                    if (questFragment == null) {
                                        Log.e("Null Error", String.format("Variable 'questionFragment' is null"));
                                        return;
                                    }

                                    ViewGroup coreParent = (ViewGroup) questFragment.getParent();
                                    if (coreParent == null) {
                                        Log.e("Null Error", String.format("Variable 'coreParent' is null"));
                                        return;
                                    }

                                    // Same removal as in the handler for saved photos above.
                                    coreParent.removeView(questFragment);

                                    Button photoButton = (Button) coreParent.getChildAt(1);
                                    if (photoButton != null) {
                                        //get string value from button tag, split and remove
                                        //and return the list back to the new tag
                                        String urlTag = (String) deletePhotoButton.getTag(R.id.photoUrl);
                                        String tagValue = (String) photoButton.getTag(R.id.photoUrl);
                                        String[] arr = new String[0];
                                        if (tagValue != null)
                                            arr = tagValue.split("\\|");

                                        String tagValueIds = (String) photoButton.getTag(R.id.photoDescriptionIds);
                                        String[] arrIds = new String[0];
                                        if (tagValueIds != null)
                                            arrIds = tagValueIds.split("\\|");
                                        String pString = "";
                                        String pStringIds = "";
                                        for (int x = 0; x < arr.length; x++) {

                                            if (arr[x].equals(urlTag) == false) {
                                                pString = pString + arr[x] + "|";
                                                pStringIds = pStringIds + arrIds[x] + "|";
                                            }
                                        }

                                        if (pString.length() > 0) {
                                            photoButton.setTag(R.id.photoUrl, pString.substring(0, pString.length() - 1));
                                            photoButton.setTag(R.id.photoDescriptionIds, pStringIds.substring(0, pStringIds.length() - 1));
                                        } else {
                                            photoButton.setTag(R.id.photoUrl, null);
                                            photoButton.setTag(R.id.photoDescriptionIds, null);
                                        }
                                    } else {
                                        Log.e("Null Error", String.format("Variable 'photoButton' is null"));

                                    }
                                }
                            });

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPurgeable = true; // inPurgeable is used to free up memory while required
                            options.inInputShareable = true;

                            // The just-taken photo is decoded straight from its own path. If
                            // decoding fails, the fragment stays without a thumbnail.
                            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                            if (bitmap != null) {
                                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 250, 250, false);
                                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), scaled);
                                ImageView imageView = (ImageView) pLayout.getChildAt(1);
                                if (imageView != null)
                                    imageView.setImageDrawable(bitmapDrawable);
                            }

                            EditText editText = (EditText) pLayout.getChildAt(2);
                            if (editText != null) {
                                editText.setId(generatedId++);
                                editText.setTextColor(Color.BLACK);

                            }

                            deletePhotoButton.setEnabled(enabled);
                            photoButton.setEnabled(enabled);


                        }
                    }
                    break;
                }

                case "DropDown": {

                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_dropdown_layout, questContainer, true);
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);


                    if (questLayout != null) {

                        final SubscriberFormQuestionOption option = (SubscriberFormQuestionOption) quest.getOptions().get(0);

                        SubscriberFormQuestionResponse qRes = new SubscriberFormQuestionResponse();
                        qRes.formQuestionId = quest.objectId;
                        qRes.formQuestionOptionId = option.objectId;
                        qRes.subscriberId = AppSession.getInstance().subscriberId;
                        String responseValue = "";
                        String optionData = "";
                        SubscriberFormQuestionResponse sfqRes = null;

                        int index = getFormResponse().getFormQuestionResponses().indexOf(qRes);

                        if (index >= 0) {
                            sfqRes = getFormResponse().getFormQuestionResponses().get(index);
                            responseValue = sfqRes.optionValue;
                            optionData = sfqRes.optionData;
                        }

                        TextView questTitle = ((TextView) questLayout.getChildAt(0));
                        questTitle.setText(Integer.toString(quest.position) + ". " + quest.questionText);

                        Spinner spinner = ((Spinner) questLayout.getChildAt(1));
                        spinner.setTag(new PlaceHolder(generatedId, option));
                        spinner.setId(generatedId++);
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // set the text size of the selected item
                                if (parent.getChildCount() > 0) {
                                    // Child 0 of the spinner is the view showing the current
                                    // selection. It is set to the 15sp size used by the other
                                    // inputs.
                                    TextView itemView = (TextView) parent.getChildAt(0);
                                    itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

                                }
                            }

                            public void onNothingSelected(AdapterView<?> parentView) {

                            }

                        });

                        // The options are copied so the placeholder is not inserted into the
                        // question's own option list.
                        List<SubscriberFormQuestionOption> optionList = new ArrayList<>(quest.getOptions());
                        // A placeholder is inserted at position 0, so each real option sits one
                        // position higher in the adapter than in quest.getOptions().
                        optionList.add(0, new SubscriberFormQuestionOption("Select Option", 0));

                        ArrayAdapter<SubscriberFormQuestionOption> adapter = new ArrayAdapter<SubscriberFormQuestionOption>(this,
                                R.layout.form_spinner_template, optionList);

                        spinner.setAdapter(adapter);

                        if (sfqRes != null) {
                            // A saved response with an empty optionValue leaves the spinner on the
                            // placeholder.
                            if (responseValue.equals("") == false) {
                                // optionData holds the adapter position, placeholder included; "2"
                                // selects the second real option. A non-numeric value makes
                                // parseInt throw NumberFormatException, and a position past the
                                // end of the list makes getItem throw.
                                int selectedIndex = Integer.parseInt(optionData);
                                SubscriberFormQuestionOption selectedOption = adapter.getItem(selectedIndex);
                                int spinnerPosition = adapter.getPosition(selectedOption);
                                spinner.setSelection(spinnerPosition);
                            }

                        }

                        //set layout enabled property
                        spinner.setEnabled(enabled);

                    }

                    break;
                }


                case "Text": {


                    SubscriberFormQuestionOption optionT = (SubscriberFormQuestionOption) quest.getOptions().get(0);

                    SubscriberFormQuestionResponse qRespT = new SubscriberFormQuestionResponse();
                    qRespT.formQuestionId = quest.objectId;
                    qRespT.formQuestionOptionId = optionT.objectId;
                    qRespT.subscriberId = AppSession.getInstance().subscriberId;
                    String optionTValue = "";

                    int index = getFormResponse().getFormQuestionResponses().indexOf(qRespT);
                    if (index >= 0) {
                        optionTValue = getFormResponse().getFormQuestionResponses().get(index).optionValue;
                    }

                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_single_text_layout, questContainer, true);
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);


                    if (questLayout != null) {

                        TextView tView = (TextView) questLayout.getChildAt(0);
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);


                        TextView textBox = ((TextView) questLayout.getChildAt(1));
                        // The same pairing is used for single-line text answers.
                        textBox.setTag(new PlaceHolder(generatedId, optionT));
                        textBox.setId(generatedId++);
                        textBox.setText((optionTValue));
                        textBox.setEnabled(enabled);

                    }

                    break;
                }

                case "TextArea": {


                    SubscriberFormQuestionOption optionTa = (SubscriberFormQuestionOption) quest.getOptions().get(0);

                    SubscriberFormQuestionResponse qRespTa = new SubscriberFormQuestionResponse();
                    qRespTa.formQuestionId = quest.objectId;
                    qRespTa.formQuestionOptionId = optionTa.objectId;
                    qRespTa.subscriberId = AppSession.getInstance().subscriberId;
                    String optionTaValue = "";
                    int index = getFormResponse().getFormQuestionResponses().indexOf(qRespTa);


                    if (index >= 0) {
                        optionTaValue = getFormResponse().getFormQuestionResponses().get(index).optionValue;
                    }

                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_multi_text_layout, questContainer, true);
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);


                    if (questLayout != null) {

                        TextView tView = ((TextView) questLayout.getChildAt(0));
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);

                        TextView textArea = ((TextView) questLayout.getChildAt(1));
                        textArea.setTag(new PlaceHolder(generatedId, optionTa));
                        textArea.setId(generatedId++);
                        textArea.setText((optionTaValue));

                        //set layout enabled property
                        textArea.setEnabled(enabled);

                    }

                    break;
                }


                case "MultipleAnswer": {

                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_multiple_answer_layout, questContainer, true);

                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);

                    if (questLayout != null) {

                        TextView tView = ((TextView) questLayout.getChildAt(0));
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);

                        LinearLayout optionLayout = (LinearLayout) questLayout.getChildAt(1);
                        optionLayout.removeAllViews();

                        // As with number boxes, the container tag holds the id of the first
                        // checkbox, and the boxes follow with consecutive ids.
                        optionLayout.setTag(generatedId);

                        for (SubscriberFormQuestionOption option : quest.getOptions()) {

                            SubscriberFormQuestionResponse qRes = new SubscriberFormQuestionResponse();
                            qRes.formQuestionId = quest.objectId;
                            qRes.formQuestionOptionId = option.objectId;
                            qRes.subscriberId = AppSession.getInstance().subscriberId;
                            String responseDataCheck = "";
                            SubscriberFormQuestionResponse sfqRes = null;
                            int index = getFormResponse().getFormQuestionResponses().indexOf(qRes);
                            if (index >= 0) {
                                sfqRes = getFormResponse().getFormQuestionResponses().get(index);
                                responseDataCheck = sfqRes.optionData;
                            }


                            CheckBox box = new CheckBox(this);
                            LinearLayout.LayoutParams qParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                            box.setTag(new PlaceHolder(generatedId, option));
                            box.setId(generatedId++);

                            box.setText(option.name);

                            if (sfqRes != null) {
                                // Only "1" counts as checked. Without a saved response, the box
                                // keeps its default unchecked state.
                                box.setChecked(responseDataCheck.equals("1"));
                            }

                            box.setLayoutParams(qParams);
                            optionLayout.addView(box);
                            box.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                                public void onCheckedChanged(CompoundButton buttonView,
                                                             boolean isChecked) {
                                }
                            });

                            //set layout enabled property
                            optionLayout.setEnabled(enabled);

                        }
                    }

                    break;
                }


                case "Draw": {


                    SubscriberFormQuestionOption defaultOption = (SubscriberFormQuestionOption) quest.getOptions().get(0);
                    SubscriberFormQuestionResponse sfqr = new SubscriberFormQuestionResponse();
                    sfqr.formQuestionId = quest.objectId;
                    sfqr.formQuestionOptionId = defaultOption.objectId;
                    sfqr.subscriberId = AppSession.getInstance().subscriberId;

                    // Saved drawings are fetched as a list, one response per image, like photos.
                    List<SubscriberFormQuestionResponse> originalQuestionResponses = getFormResponse().getMatchingFormQuestionResponses(sfqr);

                    // inflate the layout and capture whatever embedded layout was loaded into the template
                    LinearLayout coreLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_draw_layout, questContainer, true);
                    LinearLayout questLayout = (LinearLayout) coreLayout.getChildAt(coreLayout.getChildCount() - 1);


                    if (questLayout != null) {

                        TextView tView = ((TextView) questLayout.getChildAt(0));
                        tView.setText(Integer.toString(quest.position) + ". " + quest.questionText);


                        // The button is the first child of the nested layout at child 1 of the
                        // question layout.
                        Button photoSelect = ((Button) ((LinearLayout) questLayout.getChildAt(1)).getChildAt(0));
                        photoSelect.setTag(R.id.placeHolderLocation, new PlaceHolder(generatedId, defaultOption));
                        photoSelect.setId(generatedId++);

                        photoSelect.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // dynamicDrawLayout records which question the signature dialog is
                                // for. A click on the image does the same.
                                dynamicDrawLayout = questLayout;
                                showSignatureDialog(quest.questionText);
                            }
                        });
                        if (!enabled)
                            photoSelect.setVisibility(View.GONE);

                        // Looked up across the whole activity, not within questLayout.
                        // findViewById returns the first view with this id in the view tree.
                        signatureImage = (ImageView) findViewById(R.id.signature_image);

                        signatureImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dynamicDrawLayout = questLayout;
                                showSignatureDialog(quest.questionText);
                            }
                        });

                        String photoUrls = "";
                        String photoUrlsDescriptionIds = "";


                        for (SubscriberFormQuestionResponse sfqr_ : originalQuestionResponses) {
                            // photoUrls keeps the full optionValue, while the delete button tag
                            // below holds only the file name.
                            photoUrls = photoUrls + sfqr_.optionValue + "|";


                            String[] components = sfqr_.optionValue.split("/");
                            String fileName = components[components.length - 1];

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPurgeable = true; // inPurgeable is used to free up memory while required
                            options.inInputShareable = true;

                            LinearLayout cLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.question_format_photo_fragment_layout, questLayout, true);

                            LinearLayout pLayout = (LinearLayout) cLayout.getChildAt(cLayout.getChildCount() - 1);

                            Button deletePhotoButton = (Button) pLayout.getChildAt(2);

                            deletePhotoButton.setTag(R.id.photoUrl, fileName);
                            // Read-only mode hides the delete button and, further down, the
                            // description field, rather than only disabling them.
                            if (!enabled)
                                deletePhotoButton.setVisibility(View.GONE);

                            deletePhotoButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    ViewGroup questFragment = (ViewGroup) v.getParent();
                                    ViewGroup coreParent = (ViewGroup) questFragment.getParent();
                                    coreParent.removeView(questFragment);

                                    // The url and id tags must both be set before a delete,
                                    // because they are split here without a null check.
                                    Button photoButton = (Button) coreParent.getChildAt(4);
                                    if (photoButton != null) {
                                        //get string value from button tag, split and remove
                                        //and return the list back to the new tag
                                        String urlTag = (String) deletePhotoButton.getTag(R.id.photoUrl);
                                        String tagValue = (String) photoButton.getTag(R.id.photoUrl);
                                        String[] arr = tagValue.split("\\|");

                                        String tagValueIds = (String) photoButton.getTag(R.id.photoDescriptionIds);
                                        String[] arrIds = tagValueIds.split("\\|");
                                        String pString = "";
                                        String pStringIds = "";
                                        for (int x = 0; x < arr.length; x++) {

                                            if (arr[x].equals(urlTag) == false) {
                                                pString = pString + arr[x] + "|";
                                                pStringIds = pStringIds + arrIds[x] + "|";
                                            }
                                        }

                                        if (pString.length() > 0) {
                                            photoButton.setTag(R.id.photoUrl, pString.substring(0, pString.length() - 1));
                                            photoButton.setTag(R.id.photoDescriptionIds, pStringIds.substring(0, pStringIds.length() - 1));
                                        } else {
                                            photoButton.setTag(R.id.photoUrl, null);
                                            photoButton.setTag(R.id.photoDescriptionIds, null);
                                        }
                                    }
                                }
                            });
                            // Drawings are read from AssetDestinationPath by file name, and a
                            // failed decode hides the image.
                            Bitmap bitmap = BitmapFactory.decodeFile(AppConfiguration.getInstance().AssetDestinationPath + File.separator + fileName, options);
                            LinearLayout pLayout1 = (LinearLayout) pLayout.getChildAt(1);
                            ImageView imageView = (ImageView) pLayout1.getChildAt(0);
                            if (bitmap != null) {
                                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 250, 250, false);
                                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), scaled);

                                imageView.setImageDrawable(bitmapDrawable);
                            } else {
                                imageView.setVisibility(View.GONE);
                            }

                            // The id is recorded before setId increments it. This list therefore
                            // holds the ids of the description fields, in the same order as the
                            // urls in photoUrls.
                            photoUrlsDescriptionIds = photoUrlsDescriptionIds + generatedId + "|";
                            EditText editText = (EditText) pLayout1.getChildAt(1);
                            editText.setId(generatedId++);
                            editText.setTextColor(Color.BLACK);
                            editText.setText(sfqr_.optionData);
                            if (!enabled)
                                editText.setVisibility(View.GONE);

                        }

                        // Trailing separators are trimmed. Both tags are set only when saved
                        // drawings exist; otherwise they stay unset.
                        if (originalQuestionResponses.size() > 0) {
                            if (photoUrls.length() > 0)
                                photoUrls = photoUrls.substring(0, photoUrls.length() - 1);
                            if (photoUrlsDescriptionIds.length() > 0)
                                photoUrlsDescriptionIds = photoUrlsDescriptionIds.substring(0, photoUrlsDescriptionIds.length() - 1);

                            photoSelect.setTag(R.id.photoUrl, photoUrls);
                            photoSelect.setTag(R.id.photoDescriptionIds, photoUrlsDescriptionIds);
                        }
                        //set layout enabled property
                        photoSelect.setEnabled(enabled);
                    }

                    break;
                }

            }
            // Incremented for every question, whatever its type, so it stays in step with the
            // child index used for selectedPhoto.
            photoCounter = photoCounter + 1;
        }


    }

}
