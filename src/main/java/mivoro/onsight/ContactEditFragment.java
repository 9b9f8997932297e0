/*
 * Edits an existing contact. onCreateView takes the contact held by the host ContactActivity,
 * fills every field from it through populateData, and then loads the account spinner, whose
 * selection in turn reloads the reports-to spinner for that account. The two spinner listeners
 * keep accountId and reportsToId in step with the chosen cursor rows, and 0 in either means
 * nothing is chosen yet. Editor-action and focus listeners move the user from field to field, open
 * spinners and show a date picker for the birth date. The save button runs fieldsAreValid and,
 * only if it passes, builds a ContactModelLight from the current field values and hands it to
 * ContactActivity.saveExistingContact.
 */
package mivoro.onsight;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Contact;
import mivoro.onsight.models.ContactModelLight;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;

public class ContactEditFragment extends Fragment {
    //Context
    Context context;
    /**
     * The inflated layout, kept so later helpers can look views up by id; it is set in
     * onCreateView, so populateData and the save path can only run after that.
     */
    View rootView;
    //Data stores
    Contact currentContact;
    /**
     * Session singleton; its subscriberId scopes both spinner queries and is written into the
     * saved record.
     */
    AppSession currentUser;
    Spinner accountSpinner;
    Spinner reportsToSpinner;
    //Arrays
    String[] countryList;
    String[] statusList;
    String[] contactTypeList;
    //Rest objects
    EditText name;
    EditText surname;
    EditText email;
    EditText secondaryEmail;
    EditText dateOfBirth;
    EditText mailingState;
    //Errors
    TextView nameErrorMessage;
    TextView surnameErrorMessage;
    TextView accountErrorMessage;
    TextView emailErrorMessage;
    TextView secEmailErrorMessage;
    TextView allocatedToErrorMessage;
    LinearLayout generalData;
    LinearLayout mailingData;
    //General variables
    long accountId = 0;
    /**
     * Row id of the chosen reports-to contact; reset to 0 whenever the account changes, then set
     * again by the reports-to listener once the new list is bound.
     */
    long reportsToId = 0;
    //DateTime
    Calendar calendar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Holds the host activity; the adapters, the date dialog, hideKeyboard and the save call
        // all use it, and the save call casts it to ContactActivity.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contact_edit_fragment, container, false);

        accountSpinner = (Spinner) rootView.findViewById(R.id.accountSpinnerEdit);
        reportsToSpinner = (Spinner) rootView.findViewById(R.id.reportsToSpinnerEdit);

        countryList = getResources().getStringArray(R.array.country_list);
        statusList = getResources().getStringArray(R.array.status_list);
        contactTypeList = getResources().getStringArray(R.array.contactType_list);

        currentUser = AppSession.getInstance();
        // The contact comes from the host, so this fragment only works inside a ContactActivity;
        // the cast throws otherwise.
        currentContact = ((ContactActivity) getActivity()).currentContact;

        // Starts at the current date, not the stored birth date, so the picker opens on today
        // until the user has picked a date once.
        calendar = Calendar.getInstance();

        generalData = (LinearLayout) rootView.findViewById(R.id.generalData);
        mailingData = (LinearLayout) rootView.findViewById(R.id.mailingData);

        name = (EditText) rootView.findViewById(R.id.firstNameEdit);
        surname = (EditText) rootView.findViewById(R.id.surnameEdit);
        // Returning true for every action stops the keyboard's own Next handling; on Next the
        // keyboard is hidden and the account spinner is focused and opened directly, because a
        // spinner takes no typed input.
        surname.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //Works for next key
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    hideKeyboard();
                    v.clearFocus();
                    accountSpinner.requestFocus();
                    accountSpinner.performClick();
                }
                return true;
            }
        });
        email = (EditText) rootView.findViewById(R.id.emailAddressEdit);
        secondaryEmail = (EditText) rootView.findViewById(R.id.secondaryEmailAddressEdit);
        dateOfBirth = (EditText) rootView.findViewById(R.id.dateOfBirthPickerEdit);

        nameErrorMessage = (TextView) rootView.findViewById(R.id.nameErrorMessageEdit);
        surnameErrorMessage = (TextView) rootView.findViewById(R.id.surnameErrorMessageEdit);
        accountErrorMessage = (TextView) rootView.findViewById(R.id.accountErrorMessageEdit);
        emailErrorMessage = (TextView) rootView.findViewById(R.id.emailErrorMessageEdit);
        secEmailErrorMessage = (TextView) rootView.findViewById(R.id.secEmailErrorMessageEdit);
        allocatedToErrorMessage = (TextView) rootView.findViewById(R.id.allocatedToErrorMessageEdit);

        //Load spinner data
        this.accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Fires when the adapter is first bound and again after setSelection in
            // loadAccountSpinnerData. The id is the cursor row's _id column, which
            // SimpleCursorAdapter reports as each item's id.
            public void onItemSelected(AdapterView<?> adapterView, View arg1,
                                       int position, long id) {
                //Clear Error
                accountErrorMessage.setError(null);
                accountId = id;
                // Clearing reportsToId before rebinding stops a reports-to chosen under the
                // previous account from surviving an account change.
                reportsToId = 0;
                // Rebuilding the reports-to list for the new account triggers that spinner's own
                // listener, which sets reportsToId again from the row it selects.
                loadContactSpinnerData(currentUser.subscriberId);
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        this.reportsToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> adapterView, View arg1,
                                       int position, long id) {
                reportsToId = id;
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        //Error message
        reportsToSpinner.setOnTouchListener(new View.OnTouchListener() {
            // Returns false so the spinner still handles the touch and opens; the error only tells
            // the user to pick an account first while accountId is still 0.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //Clear Error
                accountErrorMessage.setError(null);
                //Set error
                if (accountId == 0) {
                    accountErrorMessage.setError(getString(R.string.errorSelectAccount));
                }
                return false; // return true to consume the event.
            }
        });
        //Button
        final Button saveButton = (Button) rootView.findViewById(R.id.updateContactButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Perform save
                setUpEditAccount();
            }
        });
        //Date time picker
        date = new DatePickerDialog.OnDateSetListener() {

            // DatePicker months are zero-based like Calendar's, so monthOfYear is stored
            // unchanged; for example year 1990, month 0, day 5 ends up as 05/01/1990 in the field.
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDOBField();
            }

        };

        dateOfBirth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The picker opens whenever the field gains focus, so a birth date is normally
                // picked rather than typed.
                if (hasFocus) {
                    DatePickerDialog datedialog = new DatePickerDialog(context, date,
                            // open DatePickerDialog at the calendar's current date
                            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                    datedialog.show();
                    //Set cancel
                    datedialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Moving focus to the job title on cancel takes it off the date field,
                            // so the next tap there gains focus again and reopens the picker.
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                EditText jobTitle = (EditText) rootView.findViewById(R.id.jobTitleEdit);
                                jobTitle.requestFocus();
                            }
                        }
                    });

                }
            }
        });
        //Mailing address
        EditText city = (EditText)rootView.findViewById(R.id.mailingCityEdit);
        // Same hand-off as the surname field: on Next the keyboard is hidden and the mailing
        // country spinner is focused and opened.
        city.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //Works for next key
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    hideKeyboard();
                    v.clearFocus();
                    Spinner spinner = (Spinner) rootView.findViewById(R.id.mailingCountryEdit);
                    spinner.requestFocus();
                    spinner.performClick();
                }
                return true;
            }
        });
        mailingState = (EditText)rootView.findViewById(R.id.mailingStateEdit);
        mailingState.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //Works for next key
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    hideKeyboard();
                    v.clearFocus();
                    saveButton.requestFocus();
                }
                // The keyboard's Done action or an Enter key event also ends editing here; since
                // && binds before ||, a Done action matches even when event is null.
                if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    hideKeyboard();
                    v.clearFocus();
                    saveButton.requestFocus();
                }
                // Every action is consumed, so the keyboard never moves focus on its own from this
                // field.
                return true;
            }
        });
        //Populate fields
        this.populateData();
       //Update spinners
        loadAccountSpinnerData(currentUser.subscriberId);
        return rootView;
    }

    /*---------------------------------- Date Picker methods -------------------------------------------*/

    DatePickerDialog.OnDateSetListener date;
    /**
     * Writes the calendar's date as day/month/year with two-digit day and month, e.g. 5 January
     * 1990 gives 05/01/1990; this text is what the save sends as the birth date.
     */
    private void updateDOBField() {
        String myFormat = "dd/MM/yyyy"; //Set as preferred format
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
        dateOfBirth.setText(sdf.format(calendar.getTime()));
    }

    /*----------------------------- Auxillary Methods --------------------------------------------*/

    private void setUpEditAccount() {
        //Check validations
        boolean errors = fieldsAreValid();
        // fieldsAreValid returns true only when every check passes, so false here stops the save,
        // with the error views already showing why.
        if (!errors) {
            return;
        }
        // Any exception while reading views or saving is logged at verbose level and not rethrown,
        // so a failed save shows the user no message.
        try {
            Spinner status = (Spinner) rootView.findViewById(R.id.statusSpinnerEdit);
            EditText telephone = (EditText) rootView.findViewById(R.id.telephoneNumberEdit);
            EditText mobile = (EditText) rootView.findViewById(R.id.mobileNumberEdit);
            Spinner contactType = (Spinner) rootView.findViewById(R.id.contactTypeEdit);
            EditText jobTitle = (EditText) rootView.findViewById(R.id.jobTitleEdit);
            EditText mailingAddress1 = (EditText)rootView.findViewById(R.id.mailingAddress1Edit);
            EditText mailingAddress2 = (EditText) rootView.findViewById(R.id.mailingAddress2Edit);
            EditText mailingCity = (EditText) rootView.findViewById(R.id.mailingCityEdit);
            Spinner mailingCountry = (Spinner) rootView.findViewById(R.id.mailingCountryEdit);
            EditText mailingPostalCode = (EditText) rootView.findViewById(R.id.mailingPostalCodeEdit);

            //Debug
            Log.v("sec email",secondaryEmail.getText().toString());

            //Get Date
            SimpleDateFormat inputDateTime = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);
            Date date = new Date();
            // The current time, in the app's record date format, goes in as createdDate. The
            // record keeps the contact's own Id, uniqueId and accountUniqueId, takes accountId and
            // reportsToId from the spinners and all text as typed, and the host activity does the
            // actual save.
            String createdDate = inputDateTime.format(date);

            //Create contact object
            ContactModelLight contactLight = new ContactModelLight(currentContact.Id,currentUser.subscriberId,name.getText().toString(),
                    surname.getText().toString(),accountId,reportsToId,telephone.getText().toString(),mobile.getText().toString(),
                    email.getText().toString(),secondaryEmail.getText().toString(),status.getSelectedItem().toString(),
                    contactType.getSelectedItem().toString(), dateOfBirth.getText().toString(),jobTitle.getText().toString(),
                    mailingAddress1.getText().toString(),mailingAddress2.getText().toString(), mailingCity.getText().toString(),
                    mailingCountry.getSelectedItem().toString(),mailingPostalCode.getText().toString(),mailingState.getText().toString(),
                    createdDate,currentContact.uniqueId,currentContact.accountUniqueId,false);
            //Call save
            ((ContactActivity) context).saveExistingContact(contactLight);
        }catch(Exception e){
            Log.v("Exception", e.toString());
        }
    }

    /**
     * Binds the subscriber's accounts from the repository to the account spinner, showing the name
     * column, then selects the row whose cursor column 1 equals the name of the contact's current
     * account. SimpleCursorAdapter needs an _id column in the cursor, and its value becomes the id
     * passed to the selection listener.
     */
    private void loadAccountSpinnerData(long usersubscriber){
        // database handler
        OnSightDbRepository db = OnSightDbRepository.getInstance();
        //Get data from db
        Cursor cursor = db.fetchAccountsBySubscriber(usersubscriber);
        // Create an array to specify the fields we want to display in the list
        String[] from = new String[]{ "name" };
        // and an array of the fields we want to bind those fields to
        int[] to = new int[]{ android.R.id.text1 };
        // Now create simple cursor adapter and set it to display
        SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(context, android.R.layout.simple_spinner_item, cursor, from, to);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Send data to account adapter
        accountSpinner.setAdapter(dataAdapter);

        // Rows are checked in order and the loop stops at the first name match; with no match the
        // spinner keeps its first row, if any, and that row's id becomes accountId.
        for (int i = 0; i < accountSpinner.getCount(); i++) {
            String acct = ((Cursor)accountSpinner.getItemAtPosition(i)).getString(1);
            if (acct.equals(currentContact.getBelongsToAccount().name)) {
                accountSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Lists the subscriber's contacts under the chosen accountId, also passing the edited
     * contact's objectId to the query, and binds them to the reports-to spinner by name.
     */
    private void loadContactSpinnerData(long usersubscriber){
        // database handler
        OnSightDbRepository db = OnSightDbRepository.getInstance();
        //Get data from db
        Cursor cursor = db.fetchContactsBySubscriberAndAccount(usersubscriber,currentContact.objectId,accountId);
        // Create an array to specify the fields we want to display in the list
        String[] from = new String[]{ "name" };
        // and an array of the fields we want to bind those fields to
        int[] to = new int[]{ android.R.id.text1 };
        // Now create simple cursor adapter and set it to display
        SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(context, android.R.layout.simple_spinner_item, cursor, from, to);
        dataAdapter.setDropDownViewResource(android.R.layout.two_line_list_item);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reportsToSpinner.setAdapter(dataAdapter);

        // The contact's reports-to is matched by full name at cursor index 1. If the new account's list
        // has no such name, the first row stays selected and reportsToId follows it.
        for (int i = 0; i < reportsToSpinner.getCount(); i++) {
            String acct = ((Cursor)reportsToSpinner.getItemAtPosition(i)).getString(1);
            if (acct.equals(currentContact.getReportsTo().getName())) {
                reportsToSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * The platform email pattern must match the whole string; callers only run it on non-empty
     * text.
     */
    private boolean validEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Checks run in order and each failure marks its own view, so several errors can show at once;
     * the result is false if any check failed. The first name and an account are required, while
     * the two emails are optional and checked only when filled in.
     */
    private boolean fieldsAreValid() {
        boolean validFields = true;
        //Clear, these fields are not mandatory
        secondaryEmail.setError(null);
        email.setError(null);

        if (name.getText().toString().isEmpty()) {
            nameErrorMessage.setError(getString(R.string.errorEnterFirstName));
            validFields = false;
        }

        // The toast for a missing account shows only when the first name passed, so one save tap
        // raises at most one toast.
        if (accountId == 0) {
            accountErrorMessage.setError(getString(R.string.errorSelectAccount));
            if (validFields) {
                errorMessage(getString(R.string.errorSelectAccount));
            }
            validFields = false;
        }
        if (!email.getText().toString().isEmpty()) {
            if (!validEmail(email.getText().toString())) {
                email.setError(getString(R.string.errorCorrectEmailAddress));
                validFields = false;
            }
        }
        if (!secondaryEmail.getText().toString().isEmpty()) {
            if (!validEmail(secondaryEmail.getText().toString())) {
                secondaryEmail.setError(getString(R.string.errorCorrectEmailAddress));
                validFields = false;
            }
        }
        return validFields;
    }

    /*---------------------Methods-----------------------------------*/

    public void populateData() {
        //Change header
        TextView header = (TextView) rootView.findViewById(R.id.NameTitle);
        header.setText(currentContact.name + " " + currentContact.surname);
        //Pass
        name.setText(currentContact.name);
        surname.setText(currentContact.surname);

        EditText telephone = (EditText) rootView.findViewById(R.id.telephoneNumberEdit);
        telephone.setText(currentContact.telephone);
        EditText mobile = (EditText) rootView.findViewById(R.id.mobileNumberEdit);
        mobile.setText(currentContact.mobile);

        this.email.setText(currentContact.email);

        Spinner status = (Spinner) rootView.findViewById(R.id.statusSpinnerEdit);
        String statusItem = currentContact.status;
        // Setting Selected Item
        int spinnerPosition = Arrays.asList(statusList).indexOf(statusItem);
        status.setSelection(spinnerPosition);

        secondaryEmail.setText(currentContact.secondaryEmail);
        Spinner contactType = (Spinner) rootView.findViewById(R.id.contactTypeEdit);
        String contactTypeItem = currentContact.contactType;
        // Setting Selected Item
        int spinnerCTPosition = Arrays.asList(contactTypeList).indexOf(contactTypeItem);
        contactType.setSelection(spinnerCTPosition);

        // The stored birth date text is shown as is; the calendar is not set from it.
        dateOfBirth.setText(currentContact.dateOfBirth);

        EditText jobTitle = (EditText) rootView.findViewById(R.id.jobTitleEdit);
        jobTitle.setText(currentContact.jobTitle);
        EditText mailingAddress1 = (EditText)rootView.findViewById(R.id.mailingAddress1Edit);
        mailingAddress1.setText(currentContact.mailingAddress1);
        EditText mailingAddress2 = (EditText) rootView.findViewById(R.id.mailingAddress2Edit);
        mailingAddress2.setText(currentContact.mailingAddress2);
        EditText mailingCity = (EditText) rootView.findViewById(R.id.mailingCityEdit);
        mailingCity.setText(currentContact.mailingCity);

        Spinner country = (Spinner) rootView.findViewById(R.id.mailingCountryEdit);
        String countryItem = currentContact.mailingCountry;
        //Update spinner
        int spinnerCtryPosition = Arrays.asList(countryList).indexOf(countryItem);
        country.setSelection(spinnerCtryPosition);
        EditText mailingPostalCode = (EditText) rootView.findViewById(R.id.mailingPostalCodeEdit);
        mailingPostalCode.setText(currentContact.mailingPostalCode);
        String mailstate = currentContact.mailingState;
        mailingState.setText(mailstate);

    }

    //------------------------Message box -----------------------------------

    //Toast message on error
    public void errorMessage(String message){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    //Hide keyboard
    private void hideKeyboard() {
        // The input manager needs the window token of the focused view, which is why callers run
        // this before clearFocus; HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it
        // explicitly.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = ((ContactActivity) context).getCurrentFocus();
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
