package mivoro.onsight;
import static android.graphics.Typeface.BOLD;
import static android.view.inputmethod.EditorInfo.IME_ACTION_DONE;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import mivoro.onsight.models.PlaceHolder;
import mivoro.onsight.models.SubscriberFormQuestion;
import mivoro.onsight.models.SubscriberFormQuestionOption;
import mivoro.onsight.models.SubscriberFormQuestionResponse;
import mivoro.onsight.models.SubscriberFormQuestionRow;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;

/**
 * Activity that draws a form question as a table. Row names sit in a fixed left column, and one
 * scrolling column per option holds an editable cell per row. The activity reads those cells back
 * into responses.
 */
public class FormActivity extends BaseFragmentActivity {
    /**
     * Id of the photo button whose chooser was opened last.
     */
    public int currentImageButtonId;
    private int tableRowHeight;
    /**
     * Next id handed to a dynamic cell. Each rendered cell takes one id, row by row and in option
     * order, and readProductTable walks ids in that same order. Cells from an earlier render keep
     * their ids, so ids are never reused.
     */
    public int generatedId;
    private int mode = 0;

    //region Table Methods
    private void renderTable(final SubscriberFormQuestion question, List<SubscriberFormQuestionRow> products, LinearLayout rootContainer) {
        // Height of the fixed row name cells
        int heightPadding = dipToPx(80);
        dipToPx(150);

        // The root container's child 2 is a LinearLayout. Its child 0 is the fixed row-name table
        // and its child 1 is the scrolling value table, and readProductTable expects the same
        // layout.
        LockedHorizontalScrollView headerScrollView = (LockedHorizontalScrollView) ((LinearLayout) rootContainer.getChildAt(2)).getChildAt(1);
        // Mode 2 renders the table read-only
        boolean enableItems = mode != 2;

        // The same params object is shared by header and product rows, so every row in both tables
        // gets the same height and 5px margins.
        TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, tableRowHeight);
        tableRowParams.setMargins(5, 5, 5, 5);

        TableRow.LayoutParams cellParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, tableRowHeight);
        cellParams.setMargins(5, 5, 5, 5);

        TableRow.LayoutParams footerParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, tableRowHeight);
        footerParams.setMargins(5, 5, 5, 5);

        TableLayout headerTable = (TableLayout) ((LinearLayout) rootContainer.getChildAt(2)).getChildAt(0);

        TableLayout table = (TableLayout) headerScrollView.getChildAt(0);
        // Remember row count and first dynamic id for reading the table back
        table.setTag(R.id.numberOfProducts, products.size());
        // readProductTable starts its id walk here. One id is used per product per option, so the
        // option order and the set of case labels below must match readProductTable, or values get
        // read from the wrong cells.
        table.setTag(R.id.startDynamicId, generatedId);

        // Both tables are emptied so that a re-render does not stack rows. The row-name table and
        // the value table get rows in parallel, so row i of each lines up.
        table.removeAllViews();
        headerTable.removeAllViews();


        TableRow topHeaderRow = new TableRow(FormActivity.this);
        TableLayout.LayoutParams headerLayoutParams = new TableLayout.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, tableRowHeight);
        headerLayoutParams.setMargins(5, 5, 5, 5);
        topHeaderRow.setLayoutParams(headerLayoutParams);
        topHeaderRow.setBackgroundColor(getResources().getColor(R.color.DarkGray));
        topHeaderRow.setPadding(5, 2, 2, 2);
        // Initialize and Add Fixed Top Left Header Cell
        TextView headerCell = new TextView(this);
        headerCell.setTextColor(getResources().getColor(R.color.onSightBlue));
        headerCell.setTypeface(null, BOLD);
        headerCell.setText((getString(R.string.Rows)));
        headerCell.setGravity(Gravity.START);
        headerCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        headerCell.setLayoutParams(cellParams);
        topHeaderRow.addView(headerCell);
        headerTable.addView(topHeaderRow, tableRowParams);
        TableRow headerRow = new TableRow(FormActivity.this);
        headerRow.setLayoutParams(tableRowParams);
        headerRow.setPadding(2, 2, 2, 2);
        headerRow.setBackgroundColor(getResources().getColor(R.color.DarkGray));
        // Add Table Head Columns
        for (SubscriberFormQuestionOption option : question.getOptions()) {
            TextView columnHeaderText = new TextView(this);
            columnHeaderText.setText(option.name);
            columnHeaderText.setTag(option);
            columnHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            columnHeaderText.setLayoutParams(cellParams);
            columnHeaderText.setGravity(Gravity.START);
            columnHeaderText.setTextColor(getResources().getColor(R.color.onSightBlue));
            columnHeaderText.setTypeface(null, BOLD);
            headerRow.addView(columnHeaderText);
        }
        // The column header row is added first, so it sits at the top, level with the "Rows"
        // header cell in the fixed table.
        table.addView(headerRow, tableRowParams);
        for (SubscriberFormQuestionRow product : products) {
            TableRow row = new TableRow(FormActivity.this);
            row.setLayoutParams(tableRowParams);
            row.setBackgroundColor(getResources().getColor(R.color.LightGrey));
            row.setPadding(2, 2, 2, 2);
            // Render Product Fields
            for (SubscriberFormQuestionOption option : question.getOptions()) {
                SubscriberFormQuestionResponse qResponse = new SubscriberFormQuestionResponse();
                qResponse.formQuestionId = question.objectId;
                qResponse.rowId = product.objectId;
                qResponse.formQuestionOptionId = option.objectId;
                qResponse.subscriberId = AppSession.getInstance().subscriberId;

                // indexOf matches through SubscriberFormQuestionResponse.equals, so the fields set
                // just above decide whether a saved answer is found for this cell.
                int responseIndex = getFormResponse().getFormQuestionResponses().indexOf(qResponse);

                SubscriberFormQuestionResponse response = null;
                String value = "";

                if (responseIndex >= 0) {
                    response = getFormResponse().getFormQuestionResponses().get(responseIndex);
                    value = response.optionValue;
                }

                switch (option.questionOptionType) {
                    case "Text":
                        EditText packingItemText = new EditText(this);
                        packingItemText.setTag(new PlaceHolder(generatedId, option, product));
                        packingItemText.setId(generatedId++);
                        packingItemText.setFocusable(true);
                        packingItemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        packingItemText.setText(value);
                        packingItemText.setImeOptions(IME_ACTION_DONE);
                        packingItemText.setTextColor(Color.BLACK);
                        packingItemText.setLayoutParams(cellParams);
                        packingItemText.setInputType(InputType.TYPE_CLASS_TEXT);
                        packingItemText.setEnabled(enableItems);
                        row.addView(packingItemText);
                        break;
                    case "Number":
                        EditText packingItemNumber = new EditText(this);
                        packingItemNumber.setFocusable(true);
                        packingItemNumber.setTag(new PlaceHolder(generatedId, option, product));
                        packingItemNumber.setId(generatedId++);
                        packingItemNumber.setText(value);
                        packingItemNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        packingItemNumber.setLayoutParams(cellParams);
                        packingItemNumber.setImeOptions(IME_ACTION_DONE);
                        packingItemNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
                        packingItemNumber.setTextColor(Color.BLACK);
                        packingItemNumber.setEnabled(enableItems);
                        row.addView(packingItemNumber);
                        break;
                    case "Date":
                        final Button packingItemDateButton = new Button(this);
                        packingItemDateButton.setFocusable(true);
                        // Date buttons keep the PlaceHolder and the chosen Calendar under separate
                        // keys, and readProductTable reads both keys.
                        packingItemDateButton.setTag(R.id.placeHolderLocation, new PlaceHolder(generatedId, option, product));
                        packingItemDateButton.setId(generatedId++);
                        packingItemDateButton.setFocusableInTouchMode(true);
                        packingItemDateButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        packingItemDateButton.setText(response != null && !value.equals("") ? value : getText(R.string.select_date));
                        // Create Calendar Instance
                        if (response != null && !value.equals(""))
                            packingItemDateButton.setTag(R.id.selectedDateLocation, createCalendarWithDate(value));
                        packingItemDateButton.setLayoutParams(cellParams);
                        packingItemDateButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DatePickerFragment dateFragment = new DatePickerFragment();
                                dateFragment.show(getFragmentManager(), "datePicker", packingItemDateButton, false);
                            }
                        });
                        packingItemDateButton.setEnabled(enableItems);
                        row.addView(packingItemDateButton);
                        break;
                    case "DropDown":
                        Spinner dropDown = new Spinner(this);
                        dropDown.setTag(new PlaceHolder(generatedId, option, product));
                        dropDown.setId(generatedId++);
                        dropDown.setFocusable(true);
                        dropDown.setFocusableInTouchMode(true);
                        dropDown.setLayoutParams(cellParams);
                        dropDown.setPadding(0, 0, 0, 0);
                        // option.value is a pipe-separated list. A placeholder entry goes first,
                        // so "A|B" becomes ["Select Option", "A", "B"]. Position 0 is then "no
                        // answer", and readProductTable relies on that.
                        String strValues = "Select Option|" + option.value;
                        final String[] dropDownItems = strValues.split("\\|");
                        dropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Change size of first element every time it is selected
                                if (parent.getChildCount() > 0) {
                                    ((TextView) parent.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                        ArrayAdapter<String> adapter =
                                new ArrayAdapter<String>(this, R.layout.form_spinner_template, dropDownItems);
                        dropDown.setAdapter(adapter);
                        if (response != null && !value.equals(""))
                            dropDown.setSelection(adapter.getPosition(value));
                        dropDown.setEnabled(enableItems);
                        row.addView(dropDown);
                        break;
                    case "Photo":
                        ImageButton cameraImage = new ImageButton(FormActivity.this);
                        // The PlaceHolder id is taken before setId below increments generatedId,
                        // so it matches the button's id.
                        cameraImage.setTag(R.id.placeHolderLocation, new PlaceHolder(generatedId, option, product));
                        if (response != null && !value.equals("")) {

                            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                            bmOptions.inPurgeable = true;
                            bmOptions.inInputShareable = true;
                            BitmapDrawable draw;
                            {
                                try {
                                    // Only the file name of the stored value is kept, and the
                                    // image is loaded from the local asset folder. If decoding
                                    // fails, decodeFile returns null and scaling throws. Any
                                    // failure falls back to the camera icon.
                                    String fileName = value.substring(value.lastIndexOf(File.separator) + 1);
                                    Bitmap bitmap = BitmapFactory.decodeFile(AppConfiguration.getInstance().AssetDestinationPath + File.separator + fileName, bmOptions);
                                    // Thumbnails are scaled to 75x75 dp without filtering.
                                    Bitmap preview = Bitmap.createScaledBitmap(bitmap, dipToPx(75), dipToPx(75), false);
                                    draw = new BitmapDrawable(getResources(), preview);
                                    cameraImage.setImageDrawable(draw);
                                } catch (Exception e) {
                                    cameraImage.setImageResource(R.drawable.camera_icon);
                                }
                            }
                            // The full stored value stays on the button, and readProductTable
                            // reads it back from this tag.
                            cameraImage.setTag(R.id.photoUrl, value);
                        } else {
                            cameraImage.setImageResource(R.drawable.camera_icon);
                        }
                        cameraImage.setFocusable(true);
                        cameraImage.setId(generatedId++);
                        cameraImage.setLayoutParams(footerParams);
                        // generatedId has already moved on, so the listener captures this button's
                        // own id.
                        final int finalNextDynamicId = cameraImage.getId();
                        cameraImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Records which photo button opened the chooser before it is
                                // launched.
                                currentImageButtonId = finalNextDynamicId;
                                openPictureChooserIntent(1338);
                            }
                        });
                        cameraImage.setEnabled(enableItems);
                        row.addView(cameraImage);
                        break;
                    case "TextArea":
                        EditText remarksText = new EditText(this);
                        remarksText.setTag(new PlaceHolder(generatedId, option, product));
                        remarksText.setFocusable(true);
                        remarksText.setId(generatedId++);
                        remarksText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        remarksText.setText(value);
                        remarksText.setMaxLines(0);
                        remarksText.setImeOptions(IME_ACTION_DONE);
                        remarksText.setInputType(InputType.TYPE_CLASS_TEXT);
                        remarksText.setTextColor(Color.BLACK);
                        remarksText.setLayoutParams(cellParams);
                        remarksText.setEnabled(enableItems);
                        row.addView(remarksText);
                        break;
                }
            }
            table.addView(row, tableRowParams);
            // Put product name in fixed table
            TableRow samplesRow = new TableRow(FormActivity.this);
            samplesRow.setGravity(Gravity.CENTER_VERTICAL);
            TableLayout.LayoutParams samplesRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, heightPadding);
            samplesRowParams.setMargins(5, 5, 5, 5);
            topHeaderRow.setLayoutParams(samplesRowParams);
            samplesRow.setLayoutParams(tableRowParams);
            samplesRow.setBackgroundColor(getResources().getColor(R.color.DarkGray));
            samplesRow.setPadding(2, 2, 2, 2);
            LinearLayout productNamePanel = new LinearLayout(this);
            productNamePanel.setLayoutParams(cellParams);
            productNamePanel.setOrientation(LinearLayout.VERTICAL);
            productNamePanel.setGravity(Gravity.CENTER_VERTICAL);
            TableRow.LayoutParams productNameParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, heightPadding);
            productNameParams.setMargins(5, 5, 5, 5);
            TextView productNameCell = new TextView(this);
            productNameCell.setTextColor(getResources().getColor(R.color.onSightBlue));
            productNameCell.setTypeface(null, BOLD);
            productNameCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            productNameCell.setGravity(Gravity.CENTER_VERTICAL);
            productNameCell.setText(product.name);
            productNameCell.setLayoutParams(productNameParams);
            // A fixed 600dp width for the row-name cells.
            productNameCell.setWidth(dipToPx(600));

            productNameCell.setTag(product);
            productNamePanel.addView(productNameCell);
            samplesRow.addView(productNamePanel);
            headerTable.addView(samplesRow, tableRowParams);
        }
    }

    /**
     * Turns a stored date string into a Calendar so the date button can hold the same tag type the
     * picker uses.
     */
    private Calendar createCalendarWithDate(String date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(convertToDate(date));
        return cal;
    }
    /**
     * Builds responses for the visible rows of the table from the cell values. A saved response
     * that matches a cell is updated in place and returned.
     */
    private List<SubscriberFormQuestionResponse> readProductTable(SubscriberFormQuestion question, LinearLayout rootContainer) {
        List<SubscriberFormQuestionResponse> responses = new ArrayList<>();
        // Read every dynamic item inside the scrollable table.
        // Get the scrollable table holding the dynamic values
        HorizontalScrollView scrollView = (HorizontalScrollView) ((LinearLayout) rootContainer.getChildAt(2)).getChildAt(1);

        TableLayout table = (TableLayout) scrollView.getChildAt(0);
        // The tags were stored as Integer by renderTable and are parsed back here.
        int numberOfProducts = Integer.parseInt(table.getTag(R.id.numberOfProducts).toString());
        int startId = Integer.parseInt(table.getTag(R.id.startDynamicId).toString());
        View field;
        PlaceHolder ph;
        for (int productIndex = 0; productIndex < numberOfProducts; productIndex++) {

            // Only rows inside the question's current window are read. Rows outside it are
            // skipped.
            if (productIndex < question.getCurrentTableStartPos() || productIndex > question.getCurrentTableEndPos())
                continue;

            for (SubscriberFormQuestionOption option : question.getOptions()) {
                // Ids are read in the order renderTable gave them: row by row, then option by
                // option within a row. For example, with startId 100 and 3 options, product 1 uses
                // ids 103 to 105.
                field = table.findViewById(startId++);
                // No view has this id, so the cell is skipped and produces no response.
                if (field == null) {
                    continue;
                }

                String value = "";
                int type = -1;
                switch (option.questionOptionType) {
                    case "Text":

                        type = 0;
                        break;
                    case "Number":

                        type = 1;
                        break;
                    case "Date":

                        type = 2;
                        break;
                    case "DropDown":

                        type = 3;
                        break;
                    case "Photo":

                        type = 4;
                        break;
                    case "TextArea":

                        type = 5;
                        break;
                }

                // Text, Number and TextArea keep their PlaceHolder as the plain tag. Date and
                // Photo keep it under placeHolderLocation, because their plain tag slot is used
                // differently.
                switch (type) {
                    case 0:
                        ph = (PlaceHolder) field.getTag();
                        value = ((EditText) field).getText().toString();
                        Log.d("Product Table Read", String.format("Field reported value of %s", value));
                        break;
                    case 1:
                        ph = (PlaceHolder) field.getTag();
                        value = ((EditText) field).getText().toString();
                        Log.d("Product Table Read", String.format("Field reported value of %s", value));
                        break;
                    case 2:
                        ph = (PlaceHolder) field.getTag(R.id.placeHolderLocation);
                        // The date tag normally holds a Calendar, which is formatted with the
                        // preferred short date format. If it holds something else, the cast fails
                        // and the tag is read as a String.
                        if (field.getTag(R.id.selectedDateLocation) != null) {
                            try {
                                Calendar calReq = (Calendar) field.getTag(R.id.selectedDateLocation);
                                SimpleDateFormat sdf = new SimpleDateFormat(AppConfiguration.PreferredShortDateFormat);
                                value = sdf.format(calReq.getTime());
                            } catch (ClassCastException e) {
                                value = (String) field.getTag(R.id.selectedDateLocation);
                            }
                        }
                        Log.d("Product Table Read", String.format("Field reported value of %s", value));
                        break;
                    case 3:
                        ph = (PlaceHolder) field.getTag();
                        int spinnerPos = ((Spinner) field).getSelectedItemPosition();
                        // Position 0 is the "Select Option" placeholder added in renderTable, so
                        // it is read as an empty value.
                        if (spinnerPos > 0)
                            value = ((Spinner) field).getSelectedItem().toString();

                        Log.d("Product Table Read", String.format("Field reported value of %s", value));
                        break;
                    case 5:
                        ph = (PlaceHolder) field.getTag();
                        value = ((EditText) field).getText().toString();
                        Log.d("Product Table Read", String.format("Field reported value of %s", value));
                        break;
                    case 4:
                        ph = (PlaceHolder) field.getTag(R.id.placeHolderLocation);
                        if (field.getTag(R.id.photoUrl) != null) {
                            value = field.getTag(R.id.photoUrl).toString();
                            // Paths that imagePathIsLocal rejects are replaced by the value
                            // CopyImageToLocalPath returns for the asset folder.
                            if (!imagePathIsLocal(value))
                                value = Utility.CopyImageToLocalPath(value, AppConfiguration.getInstance().AssetDestinationPath + File.separator);
                        }

                        Log.d("Product Table Read", String.format("Field reported value of %s", value));
                        break;
                    default:
                        ph = null;
                }

                SubscriberFormQuestionResponse qResponse = new SubscriberFormQuestionResponse();
                qResponse.formQuestionId = question.objectId;
                qResponse.productId = ph.product.objectId;
                qResponse.formQuestionOptionId = option.objectId;
                qResponse.subscriberId = AppSession.getInstance().subscriberId;
                int responseIndex = getFormResponse().getFormQuestionResponses().indexOf(qResponse);

                SubscriberFormQuestionResponse response = null;
                if (responseIndex >= 0) {
                    response = getFormResponse().getFormQuestionResponses().get(responseIndex);
                }

                // An existing response is updated even when the new value is empty, so clearing a
                // cell clears the saved answer. A new response is only created for a non-empty
                // value.
                if (response != null) {
                    response.optionValue = value;
                    response.optionData = "";
                    responses.add(response);
                } else {
                    if (!value.isEmpty())
                        responses.add(new SubscriberFormQuestionResponse(ph, value, ""));
                }
            }
        }
        return responses;
    }
    //endregion
}
