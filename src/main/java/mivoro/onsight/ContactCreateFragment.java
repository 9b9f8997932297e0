/*
 * Collects a new contact's details in a form and hands them to the hosting ContactActivity for
 * saving. The account spinner is filled from the subscriber's accounts; choosing an account
 * records its objectId and uniqueId, clears the reports-to choice and refills the reports-to
 * spinner with that account's contacts. Keyboard Next actions on some fields move focus to
 * spinners or the save button, and focusing the date-of-birth field opens a date picker that
 * writes back through a shared Calendar. Pressing save validates the fields, builds a
 * ContactCreateModel from the form and calls saveNewContact on the host activity.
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
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.ContactCreateModel;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;

public class ContactCreateFragment extends Fragment {

    AppSession currentUser;
    View rootView;
    Context context;
    Spinner accountSpinner;
    Spinner reportsToSpinner;
    /**
     * 0 means no account chosen; validation and the reports-to touch check both test for it.
     */
    long accountId = 0;
    /**
     * uniqueId of the chosen account, looked up from its objectId on each selection.
     */
    String accountUniqueId = "";
    long reportsToId = 0;
    EditText dateOfBirth;
    /**
     * Holds the last picked date of birth; it seeds each new picker and starts at the current
     * date.
     */
    Calendar calendar;
    /**
     * One listener shared by every picker the focus handler opens.
     */
    DatePickerDialog.OnDateSetListener date;
    EditText name;
    EditText surname;
    EditText mailingCity;
    EditText mailingState;
    Spinner mailingCountry;
    EditText email;
    EditText secondaryEmail;
    Spinner statusSpinner;
    LinearLayout generalData;
    LinearLayout mailingData;

    TextView surnameErrorMessage;
    TextView accountErrorMessage;
    TextView emailErrorMessage;
    TextView secEmailErrorMessage;
    TextView allocatedToErrorMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Captured before super.onCreate; later casts to ContactActivity require this fragment to
        // be hosted by that activity.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //contains the input fields for the contact's data; name, surname etc.
        rootView = inflater.inflate(R.layout.contact_create_fragment, container, false);

        accountSpinner = (Spinner) rootView.findViewById(R.id.accountSpinner);
        reportsToSpinner = (Spinner) rootView.findViewById(R.id.reportsToSpinner);
        currentUser = AppSession.getInstance();
        calendar = Calendar.getInstance();
        generalData = (LinearLayout) rootView.findViewById(R.id.generalData);
        mailingData = (LinearLayout) rootView.findViewById(R.id.mailingData);

        name = (EditText) rootView.findViewById(R.id.firstName);
        surname = (EditText) rootView.findViewById(R.id.surname);
        // IME Next on surname skips ahead and opens the account spinner; returning true consumes
        // every editor action on this field, not only Next.
        surname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_NEXT) {

                    hideKeyboard();
                    v.clearFocus();
                    accountSpinner.requestFocus();
                    accountSpinner.performClick();
                }
                return true;
            }
        });
        email = (EditText) rootView.findViewById(R.id.emailAddress);
        statusSpinner = (Spinner) rootView.findViewById(R.id.statusSpinner);
        secondaryEmail = (EditText) rootView.findViewById(R.id.secondaryEmailAddress);
        dateOfBirth = (EditText) rootView.findViewById(R.id.dateOfBirthPicker);

        surnameErrorMessage = (TextView) rootView.findViewById(R.id.surnameErrorMessage);
        accountErrorMessage = (TextView) rootView.findViewById(R.id.accountErrorMessage);
        emailErrorMessage = (TextView) rootView.findViewById(R.id.emailErrorMessage);
        secEmailErrorMessage = (TextView) rootView.findViewById(R.id.secEmailErrorMessage);
        allocatedToErrorMessage = (TextView) rootView.findViewById(R.id.allocatedToErrorMessage);

        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Clears the account error as soon as any account is picked.
                accountErrorMessage.setError(null);
                // For a SimpleCursorAdapter the id is the cursor's first column, the account's
                // object_id, so accountId is the chosen account's objectId.
                accountId = id;
                // The lookup result is dereferenced directly, so each selectable id must map to a
                // stored account.
                SubscriberAccount accountRec = OnSightDbRepository.getInstance().getSubscriberAccountByObjectId(accountId);
                accountUniqueId = accountRec.uniqueId;
                // Reset because any earlier reports-to choice belonged to the previous account; it
                // stays 0 until a contact from the refilled list is selected.
                reportsToId = 0;
                loadContactSpinnerData(currentUser.subscriberId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {


            }
        });

        reportsToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same rule: this is the chosen contact's objectId, and it stays 0 until a
                // selection is made.
                reportsToId = id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Touching reports-to with no account chosen shows the account error; returning false lets
        // the touch still open the spinner.
        reportsToSpinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View c, MotionEvent me) {
                accountErrorMessage.setError(null);

                if (accountId == 0) accountErrorMessage.setError(getString(R.string.errorSelectAccount));
                return false;
            }
        });

        mailingCountry = (Spinner) rootView.findViewById(R.id.mailingCountry);
        mailingCity = (EditText) rootView.findViewById(R.id.mailingCity);
        // Next on city moves straight to the country spinner and opens it.
        mailingCity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    hideKeyboard();
                    v.clearFocus();
                    mailingCountry.requestFocus();
                    mailingCountry.performClick();

                }
                return true;
            }
        });

        // Fills the account spinner for the session's subscriber each time the view is created.
        loadAccountSpinnerData(currentUser.subscriberId);

        final Button saveButton = (Button) rootView.findViewById(R.id.saveContactButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setUpCreateAccount();
            }
        });

        //instantiate the date configuration
        date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDOBField();



            }

        };

        // The picker opens only when the field gains focus, so tapping it while it already has
        // focus does not open another one.
        dateOfBirth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    DatePickerDialog datePicker = new DatePickerDialog(context, date, calendar
                            .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                    datePicker.show();

                    // The handler set here moves focus to the job title field when the negative
                    // button is pressed, which takes focus off the date field.
                    datePicker.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel),  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (i==DatePickerDialog.BUTTON_NEGATIVE){
                               EditText jobTitle = (EditText)rootView.findViewById(R.id.jobTitle);
                                jobTitle.requestFocus();
                            }
                        }
                    });
                }
            }
        });

        mailingState = (EditText) rootView.findViewById(R.id.mailingState);
        mailingState.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    hideKeyboard();
                    v.clearFocus();
                    saveButton.requestFocus();

                }

                // Hardware Enter or IME Done end the form the same way as Next: keyboard hidden
                // and focus on the save button, without saving.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)
                        ) {
                    hideKeyboard();
                    v.clearFocus();
                    saveButton.requestFocus();
                }

                return true;
            }
        });


        return rootView;
    }

    /**
     * Formats the picked date as day/month/year: year 1990, monthOfYear 2 and dayOfMonth 5
     * (Calendar months start at 0) give "05/03/1990", the text the model receives as date of
     * birth.
     */
    private void updateDOBField()
    {
        final String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);

        dateOfBirth.setText(sdf.format(calendar.getTime()));
    }

    // confirm all required data is entered correctly and save the details, then navigate to view of the newly saved contact
    private void setUpCreateAccount() {
        // Invalid input stops here; fieldsAreValid has already marked the failing fields.
        if (fieldsAreValid() == false) {
            return;
        }

       // Any exception while building the model, such as an empty spinner whose getSelectedItem()
       // returns null, is logged and swallowed, so nothing is saved and no message is shown.
       try {
            // Looked up again by id; it is the same view the statusSpinner field already holds.
            Spinner statusSpinner = (Spinner) rootView.findViewById(R.id.statusSpinner);
            EditText telephone = (EditText) rootView.findViewById(R.id.telephoneNumber);
            EditText mobile = (EditText) rootView.findViewById(R.id.mobileNumber);
            Spinner contactType = (Spinner) rootView.findViewById(R.id.contactType);
            EditText jobTitle = (EditText) rootView.findViewById(R.id.jobTitle);
            EditText mailingAddress1 = (EditText) rootView.findViewById(R.id.mailingAddress1);
            EditText mailingAddress2 = (EditText) rootView.findViewById(R.id.mailingAddress2);
            EditText mailingPostalCode = (EditText) rootView.findViewById(R.id.mailingPostalCode);
            // Timestamp in the app's record format, passed to the model with the form values.
            String syncDate= (new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat)).format(new Date());

            Log.v("sec email",secondaryEmail.getText().toString());
            // Argument order must match the ContactCreateModel constructor; uniqueId and id are
            // filled in later by saveNewContact.
            ContactCreateModel contact = new ContactCreateModel(
                    currentUser.subscriberId,
                    name.getText().toString(),
                    surname.getText().toString(),
                    accountId,
                    reportsToId,
                    telephone.getText().toString(),
                    mobile.getText().toString(),
                    email.getText().toString(),
                    secondaryEmail.getText().toString(),
                    statusSpinner.getSelectedItem().toString(),
                    contactType.getSelectedItem().toString(),
                    dateOfBirth.getText().toString(),
                    jobTitle.getText().toString(),
                    mailingAddress1.getText().toString(),
                    mailingAddress2.getText().toString(),
                    mailingCity.getText().toString(),
                    mailingCountry.getSelectedItem().toString(),
                    mailingPostalCode.getText().toString(),
                    mailingState.getText().toString(),
                    syncDate,
                    "",
                    accountUniqueId,
                    false);

            ((ContactActivity)context).saveNewContact(contact);
        }catch(Exception ex) {
            Log.v("Exception", ex.toString());
        }
    }

    /**
     * Shows each account's name column; SimpleCursorAdapter requires the cursor to have an _id
     * column, and that value is the id the selection listener receives.
     */
    private void loadAccountSpinnerData(long subscriberId) {

        Cursor cursor = OnSightDbRepository.getInstance().fetchAccountsBySubscriber(subscriberId);

        String[] from = new String[] {"name"};
        int[] to = new int[] { android.R.id.text1 };

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, android.R.layout.simple_spinner_item, cursor, from, to);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //Organizations
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountSpinner.setAdapter(adapter);
    }

    /**
     * Filters contacts by the current accountId, so it must run after accountId is updated, as the
     * account listener does.
     */
    private void loadContactSpinnerData(long subscriberId) {

        Cursor cursor = OnSightDbRepository.getInstance().fetchContactsBySubscriberAndAccount(subscriberId, 0, accountId);


        String[] from = new String[] {"name"};
        int[] to = new int[] {android.R.id.text1};

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, android.R.layout.simple_spinner_item, cursor, from, to);

        // The next call replaces this dropdown layout; only the last setDropDownViewResource takes
        // effect.
        adapter.setDropDownViewResource(android.R.layout.two_line_list_item);

        //Contacts
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reportsToSpinner.setAdapter(adapter);
    }


    private boolean validEmail(String email) {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        return emailPattern.matcher(email).matches();
    }


    /**
     * Checks every rule without stopping, so all failing fields show errors at once, while focus
     * or the toast goes only to the first failure. Example: an empty first name plus a bad email
     * marks both and focuses the name field. Only first name and account are required; email
     * fields are checked only when non-empty.
     */
    private boolean fieldsAreValid(){
        boolean isValid = true;
        name.setError(null);
        accountErrorMessage.setError(null);
        email.setError(null);
        secondaryEmail.setError(null);

        if (name.getText().toString().isEmpty()) {
            isValid = false;
            name.setError(getString(R.string.errorEnterFirstName));
            name.requestFocus();
        }
        // The account has no text field to focus, so a toast is shown instead, and only when this
        // is the first failure.
        if (accountId == 0) {
            accountErrorMessage.setError(getString(R.string.errorSelectAccount));
            if (isValid) errorMessage(getString(R.string.errorSelectAccount));
            isValid = false;
        }
        
        if (!email.getText().toString().isEmpty()) {
                if (!validEmail(email.getText().toString())) {
                    email.setError(getString(R.string.errorCorrectEmailAddress));
                    if (isValid) email.requestFocus();
                    isValid = false;
                }
        }
        if (!secondaryEmail.getText().toString().isEmpty()) {
            if (!validEmail(secondaryEmail.getText().toString())) {
                secondaryEmail.setError(getString(R.string.errorCorrectEmailAddress));
                if (isValid) secondaryEmail.requestFocus();
                isValid = false;
            }
        }
        return isValid;
    }

    private void hideKeyboard(){
        // Uses the window token of the activity's focused view, so some view must hold focus; each
        // caller here calls it before clearing focus.
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((ContactActivity)context).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Long toast, used for the account error because it has no text field of its own.
     */
    public void errorMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
