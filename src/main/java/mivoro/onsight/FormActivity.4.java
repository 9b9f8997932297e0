package mivoro.onsight;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.PlaceHolder;
import mivoro.onsight.models.SubscriberFormQuestion;
import mivoro.onsight.models.SubscriberFormQuestionOption;
import mivoro.onsight.models.SubscriberFormQuestionResponse;
import mivoro.onsight.models.SubscriberFormResponse;
import mivoro.onsight.models.SubscriberFormScreen;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;

/**
 * Activity that shows form screens, with readScreen copying the answers from the screen's views
 * into stored question responses.
 */
public class FormActivity extends BaseFragmentActivity {

    //region Local Variables
    Context context;
    //endregion

    private void readScreen(SubscriberFormScreen screen, SubscriberFormResponse formResponse, LinearLayout formQuestionContainer, boolean showToast) {
        // Questions are written in list order, one database call per response, so an exception
        // partway through leaves the earlier questions of the screen saved and the later ones
        // unsaved.
        for (SubscriberFormQuestion formQuestion : screen.getFormQuestions()) {
            Log.d("Form Activity read", "Screen questionType: " + formQuestion.questionType);
            // Matching is case-sensitive and exact, so an unlisted or differently spelt type falls
            // to the default case and is ignored. A null questionType throws a
            // NullPointerException at the switch.
            switch (formQuestion.questionType) {
                case "DropDown":


                    // Every single-value question type except Photo reads its first option without
                    // checking. A question with no options throws IndexOutOfBoundsException here
                    // and stops the rest of the screen from saving.
                    SubscriberFormQuestionOption dropDownDefaultOptionFormQuestionObject = formQuestion.getOptions().get(0);

                    SubscriberFormQuestionResponse soughtAfterFormQuestionResponse = new SubscriberFormQuestionResponse();
                    soughtAfterFormQuestionResponse.formQuestionId = formQuestion.objectId;
                    soughtAfterFormQuestionResponse.formQuestionOptionId = dropDownDefaultOptionFormQuestionObject.objectId;
                    soughtAfterFormQuestionResponse.subscriberId = AppSession.getInstance().subscriberId;
                    SubscriberFormQuestionResponse existingFormQuestionResponseObject = null;

                    // An existing response is found with a probe holding the question id, option
                    // id and subscriber id. The match depends on how
                    // SubscriberFormQuestionResponse defines equals, and if it matches, the stored
                    // object is changed in place.
                    int indexOfFormQuestionResponse = getFormResponse().getFormQuestionResponses().indexOf(soughtAfterFormQuestionResponse);
                    if (indexOfFormQuestionResponse >= 0) {
                        existingFormQuestionResponseObject = getFormResponse().getFormQuestionResponses().get(indexOfFormQuestionResponse);
                    }
                    // Positions are 1-based, so question 1 lives in child 0. getChildAt returns
                    // null for an index out of range, including position 0, and then the question
                    // is skipped with nothing saved.
                    LinearLayout dropDownContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (dropDownContainer != null) {

                        // Each question container is expected to hold its input control at child
                        // 1. A different layout fails here with a ClassCastException or a
                        // NullPointerException.
                        Spinner dropDownSpinner = (Spinner) dropDownContainer.getChildAt(1);
                        PlaceHolder placeHolder = (PlaceHolder) dropDownSpinner.getTag();

                        String dropDownValue = "";
                        String dropDownData = "0";
                        // getSelectedItemPosition returns -1 when nothing is selected, and
                        // position 0 is the first entry. Both are stored as an empty value with
                        // data "0". Any later entry is stored with its index as the data, so the
                        // third entry gives "2".
                        if (dropDownSpinner.getSelectedItemPosition() > 0) {
                            dropDownValue = dropDownSpinner.getSelectedItem().toString();
                            dropDownData = String.valueOf(dropDownSpinner.getSelectedItemPosition());
                        }

                        Log.d("DropDown Read", String.format("Field reported value of %s at position %s", dropDownValue, dropDownData));
                        if (existingFormQuestionResponseObject != null) {
                            existingFormQuestionResponseObject.optionValue = dropDownValue;
                            existingFormQuestionResponseObject.optionData = dropDownData;
                            OnSightDbRepository.getInstance().UpdateFormQuestionResponse(existingFormQuestionResponseObject);
                            // reloadRequired is only ever set to true in this method, once any
                            // response has been written, and nothing here clears it.
                            formResponse.reloadRequired = true;
                        } else {
                            SubscriberFormQuestionResponse formQuestionResponse = new SubscriberFormQuestionResponse(placeHolder, dropDownValue, dropDownData, formResponse);
                            OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(formQuestionResponse);
                            formResponse.reloadRequired = true;
                        }
                    }
                    break;
                case "Number":
                    SubscriberFormQuestionOption numberDefaultOptionFormQuestionObject = formQuestion.getOptions().get(0);

                    SubscriberFormQuestionResponse numberSoughtAfterFormQuestionResponse = new SubscriberFormQuestionResponse();
                    numberSoughtAfterFormQuestionResponse.formQuestionId = formQuestion.objectId;
                    numberSoughtAfterFormQuestionResponse.formQuestionOptionId = numberDefaultOptionFormQuestionObject.objectId;
                    numberSoughtAfterFormQuestionResponse.subscriberId = AppSession.getInstance().subscriberId;
                    SubscriberFormQuestionResponse existingNumberQuestionResponseObject = null;

                    int indexOfNumberQuestionResponse = getFormResponse().getFormQuestionResponses().indexOf(numberSoughtAfterFormQuestionResponse);
                    if (indexOfNumberQuestionResponse >= 0) {
                        existingNumberQuestionResponseObject = getFormResponse().getFormQuestionResponses().get(indexOfNumberQuestionResponse);
                    }

                    LinearLayout numberContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (numberContainer != null) {
                        TextView numberTextView = (TextView) numberContainer.getChildAt(1);

                        PlaceHolder numberPlaceHolder = (PlaceHolder) numberTextView.getTag();

                        String numericFieldersAnswer = numberTextView.getText().toString();

                        if (existingNumberQuestionResponseObject != null) {
                            // Free-entry types store the raw text as the value and an empty string
                            // as the data. An empty field is saved as an empty answer and is not
                            // skipped.
                            existingNumberQuestionResponseObject.optionValue = numericFieldersAnswer;
                            existingNumberQuestionResponseObject.optionData = "";
                            OnSightDbRepository.getInstance().UpdateFormQuestionResponse(existingNumberQuestionResponseObject);
                            formResponse.reloadRequired = true;
                        } else {
                            SubscriberFormQuestionResponse numberQuestionResponse = new SubscriberFormQuestionResponse(numberPlaceHolder, numericFieldersAnswer, "", formResponse);
                            OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(numberQuestionResponse);
                            formResponse.reloadRequired = true;
                        }
                    }
                    break;
                case "MultipleAnswer":
                    LinearLayout multipleAnswerContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (multipleAnswerContainer != null) {
                        LinearLayout checkBoxContainer = (LinearLayout) multipleAnswerContainer.getChildAt(1);
                        // check box ids run consecutively from the id stored in the container's tag
                        int checkBoxId = Integer.parseInt(checkBoxContainer.getTag().toString());

                        // One response is kept per option, each keyed by that option's id.
                        for (SubscriberFormQuestionOption formQuestionOption : formQuestion.getOptions()) {

                            SubscriberFormQuestionResponse multipleAnswerSoughtAfterFormQuestionResponse = new SubscriberFormQuestionResponse();
                            multipleAnswerSoughtAfterFormQuestionResponse.formQuestionId = formQuestion.objectId;
                            multipleAnswerSoughtAfterFormQuestionResponse.formQuestionOptionId = formQuestionOption.objectId;
                            multipleAnswerSoughtAfterFormQuestionResponse.subscriberId = AppSession.getInstance().subscriberId;
                            SubscriberFormQuestionResponse existingMultipleAnswerQuestionResponseObject = null;

                            int indexOfMultipleAnswerQuestionResponse = getFormResponse().getFormQuestionResponses().indexOf(multipleAnswerSoughtAfterFormQuestionResponse);
                            if (indexOfMultipleAnswerQuestionResponse >= 0) {
                                existingMultipleAnswerQuestionResponseObject = getFormResponse().getFormQuestionResponses().get(indexOfMultipleAnswerQuestionResponse);
                            }

                            CheckBox checkBox = (CheckBox) checkBoxContainer.findViewById(checkBoxId++);
                            PlaceHolder placeHolder = (PlaceHolder) checkBox.getTag();
                            // A check box is always stored as a pair: "true" with "1", or "false"
                            // with "0". Unchecked boxes are stored too, so a box that is cleared
                            // overwrites an earlier "true".
                            String checkedValue = checkBox.isChecked() ? "true" : "false";
                            String checkedData = checkBox.isChecked() ? "1" : "0";

                            if (existingMultipleAnswerQuestionResponseObject != null) {
                                existingMultipleAnswerQuestionResponseObject.optionValue = checkedValue;
                                existingMultipleAnswerQuestionResponseObject.optionData = checkedData;
                                OnSightDbRepository.getInstance().UpdateFormQuestionResponse(existingMultipleAnswerQuestionResponseObject);
                                formResponse.reloadRequired = true;
                            } else {
                                SubscriberFormQuestionResponse formQuestionResponse = new SubscriberFormQuestionResponse(placeHolder, checkedValue, checkedData, formResponse);
                                OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(formQuestionResponse);
                                formResponse.reloadRequired = true;
                            }
                        }
                    }
                    break;
                case "Text":
                    SubscriberFormQuestionOption textDefaultOptionFormQuestionObject = formQuestion.getOptions().get(0);

                    SubscriberFormQuestionResponse textSoughtAfterFormQuestionResponse = new SubscriberFormQuestionResponse();
                    textSoughtAfterFormQuestionResponse.formQuestionId = formQuestion.objectId;
                    textSoughtAfterFormQuestionResponse.formQuestionOptionId = textDefaultOptionFormQuestionObject.objectId;
                    textSoughtAfterFormQuestionResponse.subscriberId = AppSession.getInstance().subscriberId;
                    SubscriberFormQuestionResponse existingTextQuestionResponseObject = null;

                    int indexOfTextQuestionResponse = getFormResponse().getFormQuestionResponses().indexOf(textSoughtAfterFormQuestionResponse);
                    if (indexOfTextQuestionResponse >= 0) {
                        existingTextQuestionResponseObject = getFormResponse().getFormQuestionResponses().get(indexOfTextQuestionResponse);
                    }

                    LinearLayout containerTextContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (containerTextContainer != null) {
                        TextView textView = (TextView) containerTextContainer.getChildAt(1);

                        PlaceHolder textPlaceHolder = (PlaceHolder) textView.getTag();

                        String fieldersAnswer = textView.getText().toString();

                        if (existingTextQuestionResponseObject != null) {
                            existingTextQuestionResponseObject.optionValue = fieldersAnswer;
                            existingTextQuestionResponseObject.optionData = "";
                            OnSightDbRepository.getInstance().UpdateFormQuestionResponse(existingTextQuestionResponseObject);
                            formResponse.reloadRequired = true;
                        } else {
                            SubscriberFormQuestionResponse formQuestionResponse = new SubscriberFormQuestionResponse(textPlaceHolder, fieldersAnswer, "", formResponse);
                            OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(formQuestionResponse);
                            formResponse.reloadRequired = true;
                        }
                    }
                    break;
                case "Date":
                    SubscriberFormQuestionOption dateDefaultOptionFormQuestionObject = formQuestion.getOptions().get(0);

                    SubscriberFormQuestionResponse dateSoughtAfterFormQuestionResponse = new SubscriberFormQuestionResponse();
                    dateSoughtAfterFormQuestionResponse.formQuestionId = formQuestion.objectId;
                    dateSoughtAfterFormQuestionResponse.formQuestionOptionId = dateDefaultOptionFormQuestionObject.objectId;
                    dateSoughtAfterFormQuestionResponse.subscriberId = AppSession.getInstance().subscriberId;
                    SubscriberFormQuestionResponse existingDateQuestionResponseObject = null;

                    int indexOfDateQuestionResponse = getFormResponse().getFormQuestionResponses().indexOf(dateSoughtAfterFormQuestionResponse);
                    if (indexOfDateQuestionResponse >= 0) {
                        existingDateQuestionResponseObject = getFormResponse().getFormQuestionResponses().get(indexOfDateQuestionResponse);
                    }

                    LinearLayout dateTextContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (dateTextContainer != null) {
                        Button textView = (Button) dateTextContainer.getChildAt(1);

                        PlaceHolder datePlaceHolder = (PlaceHolder) textView.getTag(R.id.placeHolderLocation);

                        String fieldersAnswer = "";

                        // The chosen date is kept as a Calendar under a keyed tag. With no date
                        // picked, an empty string is saved, which replaces any value stored
                        // earlier.
                        if (textView.getTag(R.id.selectedDateLocation) != null) {
                            Calendar date = (Calendar) textView.getTag(R.id.selectedDateLocation);
                            // The stored text is whatever
                            // AppConfiguration.PreferredRecordDateFormat produces, so changing
                            // that pattern changes how every date saved from then on is recorded.
                            SimpleDateFormat formatter = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);
                            fieldersAnswer = formatter.format(date.getTime());
                        }


                        if (existingDateQuestionResponseObject != null) {
                            existingDateQuestionResponseObject.optionValue = fieldersAnswer;
                            existingDateQuestionResponseObject.optionData = "";
                            OnSightDbRepository.getInstance().UpdateFormQuestionResponse(existingDateQuestionResponseObject);
                            formResponse.reloadRequired = true;
                        } else {
                            SubscriberFormQuestionResponse formQuestionResponse = new SubscriberFormQuestionResponse(datePlaceHolder, fieldersAnswer, "", formResponse);
                            OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(formQuestionResponse);
                            formResponse.reloadRequired = true;
                        }

                    }
                    break;

                case "TextArea":
                    SubscriberFormQuestionOption textAreaDefaultOptionFormQuestionObject = formQuestion.getOptions().get(0);

                    SubscriberFormQuestionResponse textAreaSoughtAfterFormQuestionResponse = new SubscriberFormQuestionResponse();
                    textAreaSoughtAfterFormQuestionResponse.formQuestionId = formQuestion.objectId;
                    textAreaSoughtAfterFormQuestionResponse.formQuestionOptionId = textAreaDefaultOptionFormQuestionObject.objectId;
                    textAreaSoughtAfterFormQuestionResponse.subscriberId = AppSession.getInstance().subscriberId;
                    SubscriberFormQuestionResponse existingTextAreaQuestionResponseObject = null;

                    int indexOfTextAreaQuestionResponse = getFormResponse().getFormQuestionResponses().indexOf(textAreaSoughtAfterFormQuestionResponse);
                    if (indexOfTextAreaQuestionResponse >= 0) {
                        existingTextAreaQuestionResponseObject = getFormResponse().getFormQuestionResponses().get(indexOfTextAreaQuestionResponse);
                    }

                    LinearLayout textAreaContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (textAreaContainer != null) {
                        TextView textAreaTextView = null;
                        textAreaTextView = (TextView) textAreaContainer.getChildAt(1);

                        PlaceHolder textAreaPlaceHolder = (PlaceHolder) textAreaTextView.getTag();

                        String fieldersAnswer = textAreaTextView.getText().toString();

                        if (existingTextAreaQuestionResponseObject != null) {
                            existingTextAreaQuestionResponseObject.optionValue = fieldersAnswer;
                            existingTextAreaQuestionResponseObject.optionData = "";
                            OnSightDbRepository.getInstance().UpdateFormQuestionResponse(existingTextAreaQuestionResponseObject);
                            formResponse.reloadRequired = true;
                        } else {
                            SubscriberFormQuestionResponse formQuestionResponse = new SubscriberFormQuestionResponse(textAreaPlaceHolder, fieldersAnswer, "", formResponse);
                            OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(formQuestionResponse);
                            formResponse.reloadRequired = true;
                        }
                    }
                    break;
                case "Photo":
                    LinearLayout photoContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (photoContainer != null) {
                        // A question with no options still saves its photos, but against a blank
                        // option object, so the response carries whatever objectId a new option
                        // has by default.
                        SubscriberFormQuestionOption photoOptionFormQuestionObject = new SubscriberFormQuestionOption();
                        if (formQuestion.getOptions().size() > 0)
                            photoOptionFormQuestionObject = formQuestion.getOptions().get(0);
                        else {
                            Log.e("Question Option", String.format("Could not find default option for form question with id %s and text %s", formQuestion.objectId, formQuestion.questionText));
                        }

                        Button photoButton = (Button) photoContainer.getChildAt(1);
                        PlaceHolder photoPlaceHolder = (PlaceHolder) photoButton.getTag(R.id.placeHolderLocation);
                        if (photoButton.getTag(R.id.photoUrl) != null) {
                            // The photo URLs and description ids are both pipe-separated lists,
                            // and the backslashes are needed because split takes a regular
                            // expression in which a bare pipe means alternation. The description
                            // ids are read as soon as the URL tag is set, so the two tags must be
                            // set together.
                            String[] allPhotos = photoButton.getTag(R.id.photoUrl).toString().split("\\|");
                            //todo: handle leading and trailing pipe


                            String[] allDescriptions = photoButton.getTag(R.id.photoDescriptionIds).toString().split("\\|");
                            // The description list sets the row count, and j becomes the rowId, so
                            // the first photo is row 0, the second row 1, and so on. With three
                            // descriptions but two URLs, row 2 gets a null URL and is skipped by
                            // the check below instead of being saved.
                            for (int j = 0; j < allDescriptions.length; j++) {
                                String fieldDescriptionId = allDescriptions[j];

                                SubscriberFormQuestionResponse photoSoughtAfterFormQuestionResponse = new SubscriberFormQuestionResponse();
                                photoSoughtAfterFormQuestionResponse.formQuestionId = formQuestion.objectId;
                                photoSoughtAfterFormQuestionResponse.formQuestionOptionId = photoOptionFormQuestionObject.objectId;
                                photoSoughtAfterFormQuestionResponse.subscriberId = AppSession.getInstance().subscriberId;
                                // The rowId goes into the lookup key so each photo row matches its
                                // own stored response. Without it, every row of this question
                                // would match the same response.
                                photoSoughtAfterFormQuestionResponse.rowId = j;

                                SubscriberFormQuestionResponse existingPhotoQuestionResponseObject = null;

                                int indexOfPhotoQuestionResponse = getFormResponse().getFormQuestionResponses().indexOf(photoSoughtAfterFormQuestionResponse);
                                if (indexOfPhotoQuestionResponse >= 0) {
                                    existingPhotoQuestionResponseObject = getFormResponse().getFormQuestionResponses().get(indexOfPhotoQuestionResponse);
                                }

                                String photoUrl = null;

                                if (j < allPhotos.length) {
                                    photoUrl = allPhotos[j];
                                    // A remote image is copied under AssetDestinationPath, and the
                                    // path returned by the copy is what gets stored, not the
                                    // original URL.
                                    if (!imagePathIsLocal(photoUrl)) {
                                        photoUrl = Utility.CopyImageToLocalPath(allPhotos[j], AppConfiguration.getInstance().AssetDestinationPath + File.separator);
                                    }
                                }
                                // A row is written only if its description field still exists in
                                // the container and it has a URL. Otherwise it is logged as a
                                // possibly deleted photo and its stored response is left as it
                                // was.
                                if (photoContainer.findViewById(Integer.parseInt(fieldDescriptionId)) != null && photoUrl != null) {

                                    EditText textInput = (EditText) photoContainer.findViewById(Integer.parseInt(fieldDescriptionId));
                                    // Reading a field also resets its text colour to black each
                                    // time the screen is saved.
                                    textInput.setTextColor(Color.BLACK);
                                    String photoDescription = textInput.getText().toString();
                                    Log.d("Photo Type Read", String.format("Field reported value of %s with data %s", photoUrl, photoDescription));
                                    if (existingPhotoQuestionResponseObject != null) {
                                        existingPhotoQuestionResponseObject.optionValue = photoUrl;
                                        existingPhotoQuestionResponseObject.optionData = photoDescription;
                                        existingPhotoQuestionResponseObject.rowId = j;
                                        OnSightDbRepository.getInstance().UpdateFormQuestionResponse(existingPhotoQuestionResponseObject);
                                        formResponse.reloadRequired = true;
                                    } else {
                                        SubscriberFormQuestionResponse formQuestionResponse = new SubscriberFormQuestionResponse(photoPlaceHolder, photoUrl, photoDescription, formResponse);
                                        formQuestionResponse.rowId = j;
                                        OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(formQuestionResponse);
                                        formResponse.reloadRequired = true;
                                    }
                                } else {
                                    Log.d("Photo Type Read", String.format("Potentially deleted photo control with url %s and id %s", photoUrl, fieldDescriptionId));
                                }

                            }
                        }
                    }
                    break;
                case "Draw":
                    LinearLayout drawContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (drawContainer != null) {
                        SubscriberFormQuestionOption drawOptionFormQuestionObject = formQuestion.getOptions().get(0);

                        SubscriberFormQuestionResponse drawSoughtAfterFormQuestionResponse = new SubscriberFormQuestionResponse();
                        drawSoughtAfterFormQuestionResponse.formQuestionId = formQuestion.objectId;
                        drawSoughtAfterFormQuestionResponse.formQuestionOptionId = drawOptionFormQuestionObject.objectId;
                        drawSoughtAfterFormQuestionResponse.subscriberId = AppSession.getInstance().subscriberId;
                        SubscriberFormQuestionResponse existingDrawQuestionResponseObject = null;

                        int indexOfDrawQuestionResponse = getFormResponse().getFormQuestionResponses().indexOf(drawSoughtAfterFormQuestionResponse);
                        if (indexOfDrawQuestionResponse >= 0) {
                            existingDrawQuestionResponseObject = getFormResponse().getFormQuestionResponses().get(indexOfDrawQuestionResponse);
                        }

                        // For Draw, child 1 is a nested layout whose first child is the button, so
                        // the container variable is reused for that inner layout.
                        drawContainer = (LinearLayout) drawContainer.getChildAt(1);
                        Button drawButton = (Button) drawContainer.getChildAt(0);
                        PlaceHolder drawPlaceHolder = (PlaceHolder) drawButton.getTag(R.id.placeHolderLocation);
                        // Nothing is saved until a drawing exists. Once it does, the same single
                        // response is overwritten on each read.
                        if (drawButton.getTag(R.id.drawUrl) != null) {
                            String drawUrl = drawButton.getTag(R.id.drawUrl).toString();
                            if (!imagePathIsLocal(drawUrl))
                                drawUrl = Utility.CopyImageToLocalPath(drawUrl, AppConfiguration.getInstance().AssetDestinationPath + File.separator);

                            if (existingDrawQuestionResponseObject != null) {
                                existingDrawQuestionResponseObject.optionValue = drawUrl;
                                existingDrawQuestionResponseObject.optionData = "";
                                OnSightDbRepository.getInstance().UpdateFormQuestionResponse(existingDrawQuestionResponseObject);
                                formResponse.reloadRequired = true;
                            } else {
                                SubscriberFormQuestionResponse formQuestionResponse = new SubscriberFormQuestionResponse(drawPlaceHolder, drawUrl, "", formResponse);
                                OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(formQuestionResponse);
                                formResponse.reloadRequired = true;
                            }
                        }
                    }
                    break;
                case "ProductTable":
                    LinearLayout productContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    // Unlike the other cases, these two pass the container to the reader even when
                    // getChildAt returned null.
                    List<SubscriberFormQuestionResponse> formQuestionResponses = readProductTable(formQuestion, productContainer);
                    if (formQuestionResponses.size() > 0) {
                        for (SubscriberFormQuestionResponse response : formQuestionResponses) {
                            // A formResponseId of 0 means the row is not yet linked to a response,
                            // so it takes this form response's id. A non-zero id that the reader
                            // already set is kept.
                            response.formResponseId = response.formResponseId == 0 ? formResponse.id : response.formResponseId;
                            OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(response);
                            formResponse.reloadRequired = true;
                        }
                    }
                    break;
                case "Table":
                    //same as product table, just without products
                    LinearLayout tableContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    List<SubscriberFormQuestionResponse> response = readTable(formQuestion, tableContainer);
                    if (response.size() > 0) {
                        for (SubscriberFormQuestionResponse r : response) {
                            r.formResponseId = r.formResponseId == 0 ? formResponse.id : r.formResponseId;
                            OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(r);
                            formResponse.reloadRequired = true;
                        }
                    }
                    break;
                case "ProductNumberBoxes":
                    LinearLayout productNumberContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (productNumberContainer != null) {
                        List<SubscriberFormQuestionResponse> formQuestionResponses2 = readProductNumberBoxes(formQuestion, productNumberContainer);
                        if (formQuestionResponses2.size() > 0) {
                            for (SubscriberFormQuestionResponse formQuestionResponse2 : formQuestionResponses2) {
                                // Unlike the two table cases, every row returned here is relinked
                                // to this form response, even if it already had an id.
                                formQuestionResponse2.formResponseId = formResponse.id;
                                OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(formQuestionResponse2);
                                formResponse.reloadRequired = true;
                            }
                        }
                    }
                    break;
                case "NumberBoxes":
                    LinearLayout numberBoxContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (numberBoxContainer != null) {
                        LinearLayout innerContainer = (LinearLayout) numberBoxContainer.getChildAt(1);
                        innerContainer = (LinearLayout) innerContainer.getChildAt(1);
                        // The inner container's tag holds the id of the first box, and boxes are
                        // taken one per option at consecutive ids. For example, a tag of "300"
                        // with two options reads ids 300 and 301. A non-numeric tag throws
                        // NumberFormatException.
                        int firstEditTextId = Integer.parseInt(innerContainer.getTag().toString());

                        int loopIncrementValue = firstEditTextId;


                        // As with check boxes, each option has its own response keyed by its
                        // option id.
                        for (SubscriberFormQuestionOption formQuestionOption : formQuestion.getOptions()) {

                            SubscriberFormQuestionResponse numberBoxesSoughtAfterFormQuestionResponse = new SubscriberFormQuestionResponse();
                            numberBoxesSoughtAfterFormQuestionResponse.formQuestionId = formQuestion.objectId;
                            numberBoxesSoughtAfterFormQuestionResponse.formQuestionOptionId = formQuestionOption.objectId;
                            numberBoxesSoughtAfterFormQuestionResponse.subscriberId = AppSession.getInstance().subscriberId;
                            SubscriberFormQuestionResponse existingNumberBoxesQuestionResponseObject = null;

                            int indexOfNumberBoxesQuestionResponse = getFormResponse().getFormQuestionResponses().indexOf(numberBoxesSoughtAfterFormQuestionResponse);
                            if (indexOfNumberBoxesQuestionResponse >= 0) {
                                existingNumberBoxesQuestionResponseObject = getFormResponse().getFormQuestionResponses().get(indexOfNumberBoxesQuestionResponse);
                            }

                            // The box is found from the outer question container, so its id must
                            // be unique across that whole subtree and not just within the inner
                            // layout.
                            EditText editText = (EditText) numberBoxContainer.findViewById(loopIncrementValue++);
                            editText.setTextColor(Color.BLACK);
                            PlaceHolder placeHolder = (PlaceHolder) editText.getTag();
                            String fieldersAnswer = editText.getText().toString();

                            if (existingNumberBoxesQuestionResponseObject != null) {
                                existingNumberBoxesQuestionResponseObject.optionValue = fieldersAnswer;
                                existingNumberBoxesQuestionResponseObject.optionData = "";
                                OnSightDbRepository.getInstance().UpdateFormQuestionResponse(existingNumberBoxesQuestionResponseObject);
                                formResponse.reloadRequired = true;
                            } else {
                                SubscriberFormQuestionResponse formQuestionResponse = new SubscriberFormQuestionResponse(placeHolder, fieldersAnswer, "", formResponse);
                                OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(formQuestionResponse);
                                formResponse.reloadRequired = true;
                            }
                        }
                    }
                    break;
                case "ProductDropDown":
                    LinearLayout productDropDownContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (productDropDownContainer != null) {
                        List<SubscriberFormQuestionResponse> responses = readProductDropDown(formQuestion, productDropDownContainer);
                        if (responses.size() > 0) {
                            for (SubscriberFormQuestionResponse dropDownResp : responses) {
                                dropDownResp.formResponseId = formResponse.id;
                                OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(dropDownResp);
                                formResponse.reloadRequired = true;
                            }
                        }
                    }
                    break;
                case "ProductSelectList":
                    LinearLayout productSelectListContainer = (LinearLayout) formQuestionContainer.getChildAt(formQuestion.position - 1);
                    if (productSelectListContainer != null) {
                        List<SubscriberFormQuestionResponse> responses = readProductSelectList(formQuestion, productSelectListContainer);
                        if (responses.size() > 0) {
                            for (SubscriberFormQuestionResponse dropDownResp : responses) {
                                dropDownResp.formResponseId = formResponse.id;
                                OnSightDbRepository.getInstance().insertOrUpdateFormQuestionResponse(dropDownResp);
                                formResponse.reloadRequired = true;
                            }
                        }
                    }
                    break;
                // Unknown question types are read as nothing and leave their stored responses
                // unchanged.
                default:
                    break;
            }
        }

        if (showToast){
            // Toasts must be shown on the UI thread, and runOnUiThread lets the save run from any
            // thread. It relies on the context field being set before this point.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, getString(R.string.FormScreenSaved), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

}
