/*
 * Runs a form for creating a customer account and, optionally, a primary contact for it. Text
 * fields and three pick lists (users, groups, taxes) feed the selectedUsers, selectedGroups and
 * selectedTaxTypes lists. onSaveNewAccount runs fieldsAreValid, builds an AccountCreateModel and,
 * if a contact name was typed, a ContactCreateModel, then passes both to the hosting
 * AccountActivity. While the same-as-billing box is checked, every billing edit is copied into the
 * shipping fields through afterTextChanged. Form values are written as JSON to SharedPreferences
 * in onPause, read back and blanked by restoreState at the end of onCreateView, and blanked again
 * in onDestroy.
 */
package mivoro.onsight;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.AccountCreateModel;
import mivoro.onsight.models.ContactCreateModel;
import mivoro.onsight.models.Subscriber;
import mivoro.onsight.models.SubscriberAccountGroup;
import mivoro.onsight.models.TaxType;
import mivoro.onsight.models.User;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DeviceConnectivityHelper;
import mivoro.onsight.services.GPSTracker;

/**
 * The fragment is its own TextWatcher, so one listener serves all six billing address fields. All
 * view fields below are found in onCreateView and are null until it has run.
 */
public class AccountCreateFragment extends Fragment implements TextWatcher {
    EditText notes;
    EditText billingState;
    EditText billingCountry;
    EditText billingPostalCode;
    EditText billingCity;
    EditText billingAddress1;
    EditText billingAddress2;
    EditText shippingState;
    EditText shippingCountry;
    EditText shippingPostalCode;
    EditText shippingCity;
    EditText shippingAddress1;
    EditText shippingAddress2;
    EditText name;
    EditText primaryContactName;
    EditText primaryContactPhone;
    EditText primaryContactEmail;
    EditText gpsCoordinates;
    EditText billingEmail;

    View rootView;
    String[] countryList;
    CheckBox sameAsBilling;
    CheckBox isTaxable;
    TextView taxableTextview;
    LinearLayout generalData;
    LinearLayout billingData;
    LinearLayout shippingData;
    Button usersData;
    Button appliedTaxesData;
    Button groupsData;
    /**
     * Passed as the parent account id to both the saved model and the persisted state model; it
     * starts at 0.
     */
    long parentAccountId = 0;
    TextView appliedTaxesTextview;
    /**
     * photoUrl and primaryImage are copied from photoDialog only when that dialog holds a drawn
     * image, both at save time and in saveState.
     */
    String photoUrl;
    String primaryImage;
    private MapDialogFragment mapDialog;
    private PhotoDialogFragment photoDialog;
    public ImageButton showMap;
    public ImageButton showCustomerPhotoOptions;
    public ImageView customerImage;
    /**
     * Counter view of the full-screen notes editor; it is looked up again each time that editor
     * opens.
     */
    TextView dialogTextCount;

    /**
     * The three selection lists are edited in place by the pick dialogs, and each dialog
     * pre-checks an item by calling contains(), which compares through the model's equals.
     * restoreState can replace the groups and users lists with freshly deserialized ones.
     */
    List<SubscriberAccountGroup> selectedGroups = new ArrayList<>();
    List<TaxType> selectedTaxTypes = new ArrayList<>();
    List<User> selectedUsers = new ArrayList<>();
    Context context;
    Subscriber currentSubscriber;
    /**
     * Holds the number of stored customers that match the typed name, as set by fieldsAreValid;
     * any value other than 0 blocks saving.
     */
    Long customerName;

    // State for orientation change management
    private SharedPreferences accountState;
    /**
     * Keys inside the SharedPreferences file named by ACCOUNT_CREATE_STATE. Each key holds one
     * JSON blob, and an empty string means nothing is stored.
     */
    private final String CUSTOMER_GROUPS_STATE = "CustomerGroupsState";
    private final String CUSTOMER_USERS_STATE = "CustomerUsersState";
    private final String CUSTOMER_MODEL_STATE = "CustomerModelState";
    private final String CONTACT_MODEL_STATE = "ContactModelState";
    private final String ACCOUNT_CREATE_STATE = "AccountCreateState";

    /**
     * Shared editor field; saveState, restoreState and onDestroy each open a new one before they
     * write.
     */
    private SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host activity is kept as the context for dialogs, toasts and system services. It is
        // also cast to AccountActivity when saving and when hiding the keyboard, so the host must
        // be of that type.
        context = getActivity();
        super.onCreate(savedInstanceState);
        // A retained fragment keeps its field values, such as the selection lists, across a
        // configuration change, and onDestroy is not called during that change.
        setRetainInstance(true);     // Sets the fragment to retain its instance across configuration changes
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new photo dialog is made each time the view is built. restoreState later fills in its
        // image name and URL from saved state.
        photoDialog = new PhotoDialogFragment();
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.accounts_create_fragment, container, false);
        countryList = getResources().getStringArray(R.array.country_list);
        usersData = (Button) rootView.findViewById(R.id.userDataSpinner);
        usersData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectUsersDialog();
            }
        });
        generalData = (LinearLayout) rootView.findViewById(R.id.generalData);
        billingData = (LinearLayout) rootView.findViewById(R.id.billingData);
        shippingData = (LinearLayout) rootView.findViewById(R.id.shippingData);
        groupsData = (Button) rootView.findViewById(R.id.groupsDataText);
        groupsData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectGroupsDialog();
            }
        });

        primaryContactName = (EditText) rootView.findViewById(R.id.primaryContactName);
        primaryContactEmail = (EditText) rootView.findViewById(R.id.primaryContactEmail);
        primaryContactPhone = (EditText) rootView.findViewById(R.id.primaryContactPhone);
        name = (EditText) rootView.findViewById(R.id.companyNamedataCreate);
        taxableTextview = (TextView) rootView.findViewById(R.id.taxableTextview);
        customerImage = (ImageView) rootView.findViewById(R.id.customerPhoto);
        isTaxable = (CheckBox) rootView.findViewById(R.id.isTaxableCheckBox);
        notes = (EditText) rootView.findViewById(R.id.CustomerNotesEditText);
        // Tapping the notes field opens a full-screen editor that caps input at 4000 characters.
        setAsFullscreenEditText(notes, 4000);
        customerImage = (ImageView) rootView.findViewById(R.id.customerPhoto);

        // The box is checked before its listener is attached, so this first setChecked does not
        // run the listener. The listener reads appliedTaxesData, which is only assigned a few
        // lines below; that is safe because the listener runs only on later taps.
        isTaxable.setChecked(true);
        isTaxable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                appliedTaxesData.setEnabled(isChecked);
                // Unchecking disables the taxes button, resets its label and clears the chosen
                // taxes, so an untaxed account is saved with an empty tax list.
                if (!appliedTaxesData.isEnabled()) {
                    appliedTaxesData.setText(getString(R.string.None));
                    selectedTaxTypes.clear();
                }
            }
        });
        appliedTaxesTextview = (TextView) rootView.findViewById(R.id.appliedTaxesTextview);
        appliedTaxesData = (Button) rootView.findViewById(R.id.appliedTaxesDataText);
        appliedTaxesData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectAppliedTaxesDialog();
            }
        });

        currentSubscriber = AppSession.getInstance().getCurrentSubscriber();
        // The applied-taxes controls appear only for subscribers with customer tax. Subscribers
        // who are not early adopters also lose the taxable box, which stays checked, so their
        // accounts still save as taxable.
        if (!currentSubscriber.isCustomerTax()) {
            appliedTaxesTextview.setVisibility(View.GONE);
            appliedTaxesData.setVisibility(View.GONE);
        }
        if (!currentSubscriber.isEarlyAdopter()) {
            appliedTaxesTextview.setVisibility(View.GONE);
            appliedTaxesData.setVisibility(View.GONE);
            taxableTextview.setVisibility(View.GONE);
            isTaxable.setVisibility(View.GONE);
        }
        gpsCoordinates = (EditText) rootView.findViewById(R.id.gpsCoordinatesCreate);
        shippingAddress1 = (EditText) rootView.findViewById(R.id.shippingAddress1);
        shippingAddress2 = (EditText) rootView.findViewById(R.id.shippingAddress2);
        shippingState = (EditText) rootView.findViewById(R.id.shippingState);
        shippingCity = (EditText) rootView.findViewById(R.id.shippingCity);
        shippingCountry = (EditText) rootView.findViewById(R.id.shippingCountry);
        shippingPostalCode = (EditText) rootView.findViewById(R.id.shippingPostalCode);
        Button saveButton = (Button) rootView.findViewById(R.id.saveButton);
        billingCity = (EditText) rootView.findViewById(R.id.billingCity);
        billingCountry = (EditText) rootView.findViewById(R.id.billingCountry);
        billingAddress1 = (EditText) rootView.findViewById(R.id.billingAddress1);
        billingAddress2 = (EditText) rootView.findViewById(R.id.billingAddress2);
        billingPostalCode = (EditText) rootView.findViewById(R.id.billingPostalCode);
        billingState = (EditText) rootView.findViewById(R.id.billingState);
        billingEmail = (EditText) rootView.findViewById(R.id.billingEmail);
        showCustomerPhotoOptions = (ImageButton) rootView.findViewById(R.id.showCustomerPhotoOptions);

        // The shipping fields start disabled to match the same-as-billing box, which is checked
        // just below.
        shippingAddress1.setEnabled(false);
        shippingAddress2.setEnabled(false);
        shippingCity.setEnabled(false);
        shippingPostalCode.setEnabled(false);
        shippingState.setEnabled(false);
        shippingCountry.setEnabled(false);

        sameAsBilling = (CheckBox) rootView.findViewById(R.id.sameAsBillingCheckBox);
        // Checked before the listener is attached, so nothing is copied at this point. Copying
        // happens through afterTextChanged as billing text changes.
        sameAsBilling.setChecked(true);
        sameAsBilling.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                shippingAddress1.setEnabled(!checked);
                shippingAddress2.setEnabled(!checked);
                shippingCity.setEnabled(!checked);
                shippingPostalCode.setEnabled(!checked);
                shippingState.setEnabled(!checked);
                shippingCountry.setEnabled(!checked);

                // Re-checking the box copies the current billing values at once, because
                // afterTextChanged copies only on a later billing edit. Unchecking only enables
                // the fields and leaves their copied text in place.
                if (checked) {
                    //copy all info from billing address
                    shippingAddress1.setText(billingAddress1.getText().toString());
                    shippingAddress2.setText(billingAddress2.getText().toString());
                    shippingCity.setText(billingCity.getText().toString());
                    shippingPostalCode.setText(billingPostalCode.getText().toString());
                    shippingState.setText(billingState.getText().toString());
                    shippingCountry.setText(billingCountry.getText().toString());
                }
            }
        });

        name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard is hidden only when the action id equals 5. The listener returns
                // true for every action, so every editor action on this field is consumed.
                if (actionId == 5) {
                    hideKeyboard();
                    v.clearFocus();
                }
                return true;
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveNewAccount();
            }
        });

        billingCity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Besides hiding the keyboard, this moves focus to the billing country field and
                // runs its click handling, so the user goes straight on to the country entry.
                if (actionId == 5) {
                    hideKeyboard();
                    v.clearFocus();
                    billingCountry.requestFocus();
                    billingCountry.performClick();
                }
                return true;
            }
        });

        shippingCity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == 5) {                                            //you can implement action to keys here
                    hideKeyboard();                                             //by using the KeyCode and KeyEvent in the conditions
                    v.clearFocus();
                    shippingCountry.requestFocus();
                    shippingCountry.performClick();
                }
                return true;
            }
        });

        shippingState.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both blocks can run for the same event. Each only hides the keyboard, clears
                // focus and moves focus to the save button, so running both has the same result as
                // running one.
                if (actionId == 5) {
                    hideKeyboard();
                    v.clearFocus();
                    saveButton.requestFocus();
                }
                // Enter on a physical keyboard or the done action on the screen keyboard
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    v.clearFocus();
                    saveButton.requestFocus();
                }
                return true;
            }
        });

        // Only the six address fields are watched. billingEmail has no shipping counterpart and is
        // not copied.
        billingAddress1.addTextChangedListener(this);
        billingAddress2.addTextChangedListener(this);
        billingCity.addTextChangedListener(this);
        billingPostalCode.addTextChangedListener(this);
        billingState.addTextChangedListener(this);
        billingCountry.addTextChangedListener(this);

        showMap = (ImageButton) rootView.findViewById(R.id.showMap);
        showMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map button is disabled before the map dialog opens.
                showMap.setEnabled(false);
                onShowMap();
            }
        });

        showCustomerPhotoOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCustomerPhotoOptions.setEnabled(false);
                onShowPhotoOptions();
            }
        });
        // Order matters. loadInitialUsers first seeds the current user, then restoreState may
        // replace selectedUsers with a saved list, so a saved selection takes the place of the
        // default. restoreState also needs every view above to be found already.
        loadInitialUsers();
        restoreState();

        return rootView;
    }

    /**
     * Clicking the field opens a full-screen dialog that edits a copy of its text. The text is
     * written back only when confirm is tapped. The dialog can be cancelled with back but not by
     * an outside touch, and cancelling discards the edit.
     */
    private void setAsFullscreenEditText(EditText textField, final int limit) {
        textField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog referenceEditDialog = showDialog(R.style.CustomDialog, R.layout.edit_area_dialog, true, false);
                Button confirmButton = referenceEditDialog.findViewById(R.id.confirmText);
                final EditText editTextArea = referenceEditDialog.findViewById(R.id.dialogText);
                editTextArea.setText(textField.getText());

                // A limit of 0 or less skips both the counter and the length filter. The counter
                // shows characters left; for example, with a limit of 4000 and 150 characters
                // already typed it shows 3850. The filter is set after the current text is copied
                // in, so it limits only later typing.
                if (limit > 0) {
                    dialogTextCount = referenceEditDialog.findViewById(R.id.dialogTextCountIndicator);
                    dialogTextCount.setText("" + (limit - textField.getText().toString().length()));
                    editTextArea.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
                    editTextArea.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count){
                            dialogTextCount.setText(""+(limit - editTextArea.getText().toString().length()));
                        }
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                        @Override
                        public void afterTextChanged(Editable s) { }
                    });
                }

                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        textField.setText(editTextArea.getText().toString());
                        editTextArea.clearFocus();
                        // Hides the keyboard with the edit area's window token before dismissing,
                        // while that token is still valid.
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editTextArea.getWindowToken(), 0);
                        referenceEditDialog.dismiss();
                    }
                });
                referenceEditDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                referenceEditDialog.show();
            }
        });
    }

    /**
     * Builds a themed dialog from a layout but does not show it, so callers set up its views and
     * then call show themselves.
     */
    protected Dialog showDialog(int layoutStyle, int layoutResId, boolean isCancelable, boolean isCanceledOnTouchOutside) {
        // Create custom dialog object
        final Dialog dialog = new Dialog(context, layoutStyle); // Custom Alert Dialog
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialog.setContentView(inflater.inflate(layoutResId, null, false));
        dialog.setCancelable(isCancelable);
        dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
        return dialog;
    }

    private void onShowMap() {
        // When offline, a toast is shown but the map dialog still opens.
        if (!DeviceConnectivityHelper.getInstance().isOnline()) {
            Toast toast = Toast.makeText(context, getText(R.string.mapsNoInternet), Toast.LENGTH_LONG);
            toast.show();
        }
        String billingAddress = billingAddress1.getText().toString() + "," +
                billingAddress2.getText().toString() + "," +
                billingCity.getText().toString() + "," +
                billingState.getText().toString() + "," +
                billingCountry.getText().toString() + "," +
                billingPostalCode.getText().toString();

        String shippingAddress =
                shippingAddress1.getText().toString() + "," +
                        shippingAddress2.getText().toString() + "," +
                        shippingCity.getText().toString() + "," +
                        shippingState.getText().toString() + "," +
                        shippingCountry.getText().toString() + "," +
                        shippingPostalCode.getText().toString();

        mapDialog = null;
        mapDialog = new MapDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("gpsCoordinates", gpsCoordinates.getText().toString());
        bundle.putString("billingAddress", billingAddress);
        bundle.putString("shippingAddress", shippingAddress);
        mapDialog.setArguments(bundle);
        // The map dialog's result overwrites the typed GPS coordinates and drops the reference to
        // the dialog.
        mapDialog.setMapDialogResult(new MapDialogFragment.OnMapDialogResult() {
            @Override
            public void finish(String gpsCoordinates) {
                AccountCreateFragment.this.gpsCoordinates.setText(gpsCoordinates);
                mapDialog = null;
            }
        });
        mapDialog.show(getFragmentManager(), "MAP"); 
    }

    private void loadInitialUsers() {
        // Starts the selection with the logged-in user. The users dialog does not let that user be
        // unchecked.
        selectedUsers.add(AppSession.getInstance().getCurrentUser());
        displaySelectedUsers();
    }

    /**
     * Joins names as "name ," and drops the last character; for example, Ann and Bob give "Ann
     * ,Bob ,", which is shown as "Ann ,Bob ". A non-empty list also clears the error that
     * fieldsAreValid set on the button.
     */
    private void displaySelectedUsers() {
        String users = "";
        for (User model : selectedUsers) {
            users = users + model.getName() + " ,";
        }

        if (users.length() > 0) {
            usersData.setText(users.substring(0, users.length() - 1));
            usersData.setError(null);
        }
        else {
            usersData.setText(getString(R.string.groupsDefaultText));
        }
    }

    private void displaySelectedGroups() {
        String groups = "";
        for (SubscriberAccountGroup model : selectedGroups) {
            groups = groups + model.name + " ,";
        }

        if (groups.length() > 0)
            groupsData.setText(groups.substring(0, groups.length() - 1));
        else
            groupsData.setText(getString(R.string.groupsDefaultText));
    }

    /**
     * Reloads the subscriber's groups from the repository each time it opens. Each tick edits
     * selectedGroups at once and refreshes the label, so OK only closes the dialog and there is no
     * cancel step to undo changes.
     */
    private void showSelectGroupsDialog() {
        final List<SubscriberAccountGroup> accountGroups = OnSightDbRepository.getInstance().getAccountGroupsBySubscriber(AppSession.getInstance().subscriberId);
        final boolean[] checkedItems = new boolean[accountGroups.size()];
        for (int i = 0; i < checkedItems.length; i++)
            checkedItems[i] = selectedGroups.contains(accountGroups.get(i));
        CharSequence[] charSequenceItems = new CharSequence[accountGroups.size()];
        int i = 0;
        for (SubscriberAccountGroup group : accountGroups) {
            charSequenceItems[i] = group.name;
            i++;
        }
        DialogInterface.OnMultiChoiceClickListener multiChoiceClickListener = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean value) {
                // which is the index in accountGroups, the same list the labels and checkedItems
                // were built from, so all three stay aligned.
                if (value) {
                    selectedGroups.add(accountGroups.get(which));
                } else {
                    selectedGroups.remove(accountGroups.get(which));
                }
                displaySelectedGroups();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.SelectCustomerGroups));
        builder.setPositiveButton(getString(R.string.btnOk), null);
        builder.setMultiChoiceItems(charSequenceItems, checkedItems, multiChoiceClickListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Works like the groups dialog but over the subscriber's tax types. Each change rebuilds the
     * label from selectedTaxTypes, and "None" is shown when the list is empty.
     */
    private void showSelectAppliedTaxesDialog() {
        final List<TaxType> appliedTaxes = OnSightDbRepository.getInstance().getTaxTypesBySubscriber(AppSession.getInstance().subscriberId);
        final boolean[] checkedItems = new boolean[appliedTaxes.size()];
        for (int i = 0; i < checkedItems.length; i++) {
            checkedItems[i] = selectedTaxTypes.contains(appliedTaxes.get(i));
        }
        CharSequence[] items = new CharSequence[appliedTaxes.size()];
        int i = 0;
        for (TaxType type : appliedTaxes) {
            items[i] = type.name;
            i++;
        }

        DialogInterface.OnMultiChoiceClickListener multiChoiceClickListener = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean value) {
                if (value)
                    selectedTaxTypes.add(appliedTaxes.get(which));
                else
                    selectedTaxTypes.remove(appliedTaxes.get(which));

                String usersList = "";
                for (TaxType model : selectedTaxTypes) {
                    usersList = usersList + model.name + " ,";
                }

                if (usersList.length() > 0)
                    appliedTaxesData.setText(usersList.substring(0, usersList.length() - 1));
                else
                    appliedTaxesData.setText(getText(R.string.None));
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getText(R.string.SelectCustomerTaxes));
        builder.setPositiveButton(getText(R.string.ok), null);
        builder.setMultiChoiceItems(items, checkedItems, multiChoiceClickListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showSelectUsersDialog() {
        // Users who log in as customers are filtered out, and the dialog's indexes refer to
        // usersToShow, not to the full list.
        List<User> users = OnSightDbRepository.getInstance().getUsersBySubscriber(AppSession.getInstance().subscriberId);
        final List<User> usersToShow = new ArrayList<>();

        for(User user : users) {
            if(!user.IsCustomerLogin()) {
                usersToShow.add(user);
            }
        }

        final boolean[] checkedItems = new boolean[usersToShow.size()];
        for (int i = 0; i < checkedItems.length; i++) {
            checkedItems[i] = selectedUsers.contains(usersToShow.get(i));
        }

        CharSequence[] items = new CharSequence[usersToShow.size()];
        int i = 0;
        for (User user : usersToShow) {
            items[i] = user.getName();
            i++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.SelectUsers));
        builder.setPositiveButton(getString(R.string.btnOk), null);
        builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean value) {
                if (value) {
                    selectedUsers.add(usersToShow.get(which));
                }
                else {
                    User userToDeselect = usersToShow.get(which);
                    // Unchecking the logged-in user is refused with a message. That user is never
                    // removed from selectedUsers, and the method returns before the label is
                    // redrawn.
                    if (userToDeselect.objectId == AppSession.getInstance().userId) {
                        errorMessage(context.getString(R.string.deAssignFromSelfNotAllowedMessage));
                        for (int i = 0; i < checkedItems.length; i++) {
                            checkedItems[i] = selectedUsers.contains(usersToShow.get(i));
                        }
                        ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                        return;
                    }
                    else {
                        selectedUsers.remove(userToDeselect);
                    }
                }
                displaySelectedUsers();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void onSaveNewAccount() {
        // fieldsAreValid sets every error it finds before this returns, so the user sees all
        // problems at once.
        if (!fieldsAreValid())
            return;

        try {
            String companyName = name.getText().toString().trim();
            // One timestamp in the configured format is used for both date fields of the account
            // and for the contact's date.
            String dateCreated = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat).format(new Date());

            String objectId = String.valueOf(UUID.randomUUID());

            // Ids are joined with a trailing pipe; for example, ids 7 and 9 give "7|9|", and an
            // empty selection gives "". Groups and taxes use the same format.
            String users = "";
            for (User user : selectedUsers)
                users += user.objectId + "|";

            String groups = "";
            for (SubscriberAccountGroup group : selectedGroups)
                groups += group.objectId + "|";

            Boolean isTaxable = this.isTaxable.isChecked();

            String taxTypes = "";
            for (TaxType tax : selectedTaxTypes)
                taxTypes += tax.objectId + "|";

            // The photo fields are refreshed only when the photo dialog holds a drawn image.
            // Otherwise they keep their earlier values, which may be null.
            if (photoDialog.drawImage != null) {
                primaryImage = photoDialog.imageName;
                photoUrl = photoDialog.photoUrl;
            }

            AccountCreateModel account = new AccountCreateModel(
                    AppSession.getInstance().subscriberId,
                    companyName,
                    parentAccountId,
                    users,
                    "Active",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    billingAddress1.getText().toString(),
                    billingAddress2.getText().toString(),
                    billingCity.getText().toString(),
                    billingCountry.getText().toString(),
                    billingPostalCode.getText().toString(),
                    billingState.getText().toString(),
                    shippingAddress1.getText().toString(),
                    shippingAddress2.getText().toString(),
                    shippingCity.getText().toString(),
                    shippingCountry.getText().toString(),
                    shippingPostalCode.getText().toString(),
                    shippingState.getText().toString(),
                    dateCreated,
                    dateCreated,
                    objectId,
                    false,
                    0.0,
                    false,
                    0.0,
                    groups,
                    gpsCoordinates.getText().toString().trim(),
                    isTaxable,
                    taxTypes,
                    "",
                    primaryImage,
                    photoUrl,
                    notes.getText().toString().trim(),
                    billingEmail.getText().toString()
            );

            ContactCreateModel contact = null;
            // The contact is built only if a name was typed; with no name, null is passed on as
            // the contact.
            if (primaryContactName.getText() != null && !primaryContactName.getText().toString().equals("")) {
                String tempName = primaryContactName.getText().toString();
                String tempLastName = "";

                // The last whitespace-separated word becomes the surname and the rest becomes the
                // first name. For example, "Mary Ann Lee" splits into three words, giving surname
                // "Lee" and name "Mary Ann". " Lee" splits into "" and "Lee", leaving the name
                // empty, and "Lee " splits into just "Lee", which also leaves the name empty. A
                // single word such as "Cher" skips this block and keeps an empty surname.
                if (tempName.contains(" ")) {
                    String[] temp = tempName.split("\\s+");
                    tempLastName = temp[temp.length - 1];
                    temp[temp.length - 1] = "";
                    tempName = TextUtils.join(" ", temp).trim();
                }

                // The contact points to the new account through account.objectId.
                contact = new ContactCreateModel(
                        AppSession.getInstance().subscriberId,
                        tempName,
                        tempLastName,
                        account.objectId,
                        0l,
                        primaryContactPhone.getText().toString(),
                        "",
                        primaryContactEmail.getText().toString(),
                        "",
                        "Active",
                        "DecisionMaker",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        dateCreated,
                        "",
                        objectId,
                        true
                );
            }
            ((AccountActivity) context).saveNewAccountWithNewContact(account, contact);
        }
        catch (Exception ex) {
            Log.v("Exception", ex.toString());
        }
    }

    private boolean validEmail(String email) {
        // matches() requires the whole string to fit the email pattern, so text with an address
        // plus extra characters fails.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean fieldsAreValid() {
        // Every check runs even after an earlier one fails, so each field with a problem gets its
        // error in one pass. Only the name and contact email errors are reset first.
        boolean okToSave = true;
        name.setError(null);
        primaryContactEmail.setError(null);
        if (name.getText().toString().trim().isEmpty()) {
            name.setError(getString(R.string.errorCompanyName));
            okToSave = false;
        }
        else // if customer name exists
        {
            long subscriberId = AppSession.getInstance().subscriberId;
            // Single quotes are doubled before the name goes to the count query; for example,
            // "Joe's" becomes "Joe''s". The stored count lands in customerName.
            String customerNameForDb = name.getText().toString().replace("'", "''");
            customerName = OnSightDbRepository.getInstance().countCustomerWithName(customerNameForDb, subscriberId);
            if (customerName != 0) {
                name.setError(getString(R.string.errorCustomerNameExists));
                okToSave = false;
            }
        }

        // An empty user list shows an error on the button and a toast, and moves focus to the
        // button.
        if (selectedUsers.size() == 0) {
            usersData.setError(getString(R.string.errorAllocateAccountForUser));
            errorMessage(getString(R.string.errorAllocateAccountForUser));
            usersData.requestFocus();
            okToSave = false;
        }

        // GPS coordinates are optional and are checked only when the field is not blank after
        // trimming.
        if (!(gpsCoordinates.getText().toString().trim()).equals("")) {
            if (!GPSTracker.isValidGps(gpsCoordinates.getText().toString().trim())) {
                gpsCoordinates.setError(getString(R.string.errorGPSCoordinatesInvalid));
                okToSave = false;
            }
        }

        // Both email fields are optional and are checked only when not empty; the text is not
        // trimmed first.
        if (!primaryContactEmail.getText().toString().isEmpty()) {
            if (!validEmail(primaryContactEmail.getText().toString())) {
                primaryContactEmail.setError(getString(R.string.errorContactEmailInvalid));
                okToSave = false;
            }
        }

        if (!billingEmail.getText().toString().isEmpty()) {
            if (!validEmail(billingEmail.getText().toString())) {
                billingEmail.setError(getString(R.string.errorContactEmailInvalid));
                okToSave = false;
            }
        }
        return okToSave;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each change to any watched billing field overwrites all six shipping fields while the
        // box is checked. The shipping fields have no watcher, so the copy does not trigger itself
        // again.
        if (sameAsBilling.isChecked()) {
            shippingAddress1.setText(billingAddress1.getText().toString());
            shippingAddress2.setText(billingAddress2.getText().toString());
            shippingCity.setText(billingCity.getText().toString());
            shippingPostalCode.setText(billingPostalCode.getText().toString());
            shippingState.setText(billingState.getText().toString());
            shippingCountry.setText(billingCountry.getText().toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the image the photo dialog drew once the fragment comes back into view, for
        // example after the dialog closes.
        if (photoDialog.drawImage != null) {
            customerImage.setImageDrawable(photoDialog.drawImage);
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the token of the activity's currently focused view, so it expects some view to hold
        // focus when called.
        inputMethodManager.hideSoftInputFromWindow(((AccountActivity) context).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void errorMessage(String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
    }

    private void onShowPhotoOptions() {
        // The same photo dialog instance is shown each time, so its image fields build up across
        // uses until the view is recreated.
        photoDialog.show(getFragmentManager(), "PHOTO");
    }

    // Functions for orientation management

    public void saveState() {
        // Nothing is saved until onCreateView has found the views. The model leaves dates,
        // objectId and tax types null, so chosen taxes are not written to storage.
        if (name != null) {
            String customerForQuickCreate = name.getText().toString().trim();
            Boolean taxable = isTaxable.isChecked();
            String users = "";
            for (User user : selectedUsers)
                users += user.objectId + "|";

            String groups = "";
            for (SubscriberAccountGroup group : selectedGroups)
                groups += group.objectId + "|";

            if (photoDialog.drawImage != null) {
                primaryImage = photoDialog.imageName;
                photoUrl = photoDialog.photoUrl;
            }

            AccountCreateModel account = new AccountCreateModel(
                    AppSession.getInstance().subscriberId,
                    customerForQuickCreate,
                    parentAccountId,
                    users,
                    "Active",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    billingAddress1.getText().toString(),
                    billingAddress2.getText().toString(),
                    billingCity.getText().toString(),
                    billingCountry.getText().toString(),
                    billingPostalCode.getText().toString(),
                    billingState.getText().toString(),
                    shippingAddress1.getText().toString(),
                    shippingAddress2.getText().toString(),
                    shippingCity.getText().toString(),
                    shippingCountry.getText().toString(),
                    shippingPostalCode.getText().toString(),
                    shippingState.getText().toString(),
                    null, // dateCreated
                    null,
                    null,
                    false,
                    0.0,
                    false,
                    0.0,
                    groups,
                    gpsCoordinates.getText().toString().trim(),
                    taxable,
                    null,
                    "",
                    primaryImage,
                    photoDialog.photoUrl,
                    notes.getText().toString().trim(),
                    billingEmail.getText().toString()
            );

            // Splits the contact name the same way as onSaveNewAccount, so restoreState can join
            // name and surname back into one field.
            ContactCreateModel primaryContact = null;
            if (primaryContactName.getText() != null && !primaryContactName.getText().toString().equals("")) {
                String tempName = primaryContactName.getText().toString();
                String tempLastName = "";

                if (tempName.contains(" ")) {
                    String[] temp = tempName.split("\\s+");
                    tempLastName = temp[temp.length - 1];
                    temp[temp.length - 1] = "";
                    tempName = TextUtils.join(" ", temp).trim();
                }

                primaryContact = new ContactCreateModel(
                        AppSession.getInstance().subscriberId,
                        tempName,
                        tempLastName,
                        account.objectId,
                        0l,
                        primaryContactPhone.getText().toString(),
                        "",
                        primaryContactEmail.getText().toString(),
                        "",
                        "Active",
                        "DecisionMaker",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        null, // dateCreated
                        "",
                        null, // objectId
                        true
                );
            }

            // Gson writes a null contact as the text "null", not as an empty string. restoreState
            // therefore parses it and gets a null model, which its null check handles.
            String customerObjectAsJson = new Gson().toJson(account);
            String contactObjectAsJson = new Gson().toJson(primaryContact);
            String customerGroupsAsJson = new Gson().toJson(selectedGroups);
            String customerUsersAsJson = new Gson().toJson(selectedUsers);

            accountState = context.getSharedPreferences(ACCOUNT_CREATE_STATE, Context.MODE_PRIVATE);
            editor = accountState.edit();

            editor.putString(CUSTOMER_GROUPS_STATE, customerGroupsAsJson);
            editor.putString(CUSTOMER_USERS_STATE, customerUsersAsJson);
            editor.putString(CUSTOMER_MODEL_STATE, customerObjectAsJson);
            editor.putString(CONTACT_MODEL_STATE, contactObjectAsJson);
            // commit writes synchronously, so the state is stored before onPause returns.
            editor.commit();
        }
    }

    public void restoreState() {
        // Each stored blob is applied at most once: after it is used, its key is set back to ""
        // and one commit at the end stores all the blanks.
        accountState = context.getSharedPreferences(ACCOUNT_CREATE_STATE, Context.MODE_PRIVATE);
        editor = accountState.edit();
        Gson gson = new Gson();

        AccountCreateModel customerModel;
        String accountCreateModelObj = accountState.getString(CUSTOMER_MODEL_STATE, "");

        // An empty string is the default for a missing key and the marker for a cleared one; in
        // both cases nothing is restored.
        if (!accountCreateModelObj.equals(null) && !accountCreateModelObj.equals("")) {
            customerModel = gson.fromJson(accountCreateModelObj, AccountCreateModel.class);
            name.setText(customerModel.name);
            isTaxable.setChecked(customerModel.isTaxable);
            photoDialog.photoUrl = customerModel.photoUrl;
            photoDialog.imageName = customerModel.primaryImage;

            // The photo path from the restored model is preferred, then the fragment's own
            // photoUrl. With neither, the empty path does not exist and the image is left as is.
            // decodeFile returns null for a file it cannot decode.
            File b = new File("");
            if (photoDialog.photoUrl != null) {
                b = new File(photoDialog.photoUrl);
            }
            else {
                if (photoUrl != null) {
                    b = new File(photoUrl);
                }
            }
            if (b.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(b.getAbsolutePath());
                customerImage.setImageBitmap(myBitmap);
            }

            // Billing fields are set before shipping fields. Each billing setText can copy into
            // shipping through afterTextChanged, and the saved shipping values written afterwards
            // take their place.
            billingAddress1.setText(customerModel.billingAddLine1);
            billingAddress2.setText(customerModel.billingAddLine2);
            billingCity.setText(customerModel.billingCity);
            billingCountry.setText(customerModel.billingCountry);
            billingPostalCode.setText(customerModel.billingCode);
            billingState.setText(customerModel.billingState);
            shippingAddress1.setText(customerModel.shippingAddLine1);
            shippingAddress2.setText(customerModel.shippingAddLine2);
            shippingCity.setText(customerModel.shippingCity);
            shippingCountry.setText(customerModel.shippingCountry);
            shippingPostalCode.setText(customerModel.shippingCode);
            shippingState.setText(customerModel.shippingState);
            gpsCoordinates.setText(customerModel.gpsCoords);
            notes.setText(customerModel.notes);
            billingEmail.setText(customerModel.billingEmail);

            // Removing used data
            editor.putString(CUSTOMER_MODEL_STATE, "");
        }

        ContactCreateModel contactModel;
        String contactCreateModelObj = accountState.getString(CONTACT_MODEL_STATE, "");
        if (!contactCreateModelObj.equals(null) && !contactCreateModelObj.equals("")) {
            contactModel = gson.fromJson(contactCreateModelObj, ContactCreateModel.class);
            if (contactModel != null) {
                // Name and surname are joined with a space; an empty surname leaves a trailing
                // space in the field.
                primaryContactName.setText(contactModel.name + " " + contactModel.surname);
                primaryContactPhone.setText(contactModel.telephone);
                primaryContactEmail.setText(contactModel.email);
            }

            // Removing used data
            editor.putString(CONTACT_MODEL_STATE, "");
        }

        String customerGroupsObj = accountState.getString(CUSTOMER_GROUPS_STATE, "");
        Type type = new TypeToken<ArrayList<SubscriberAccountGroup>>() {
        }.getType();
        if (!customerGroupsObj.equals(null) && !customerGroupsObj.equals("")) {
            // The deserialized list replaces the field, so the groups dialog's contains() checks
            // compare against these new objects through equals.
            selectedGroups = gson.fromJson(customerGroupsObj, type);
            displaySelectedGroups();

            // Removing used data
            editor.putString(CUSTOMER_GROUPS_STATE, "");
        }

        String customerUsersObject = accountState.getString(CUSTOMER_USERS_STATE, "");
        type = new TypeToken<ArrayList<User>>() {
        }.getType();
        if (!customerUsersObject.equals(null) && !customerUsersObject.equals("")) {
            // Replaces the users seeded by loadInitialUsers with the saved selection.
            selectedUsers = gson.fromJson(customerUsersObject, type);
            displaySelectedUsers();

            // Removing used data
            editor.putString(CUSTOMER_USERS_STATE, "");
        }
        editor.commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        // State is saved on every pause, not only on rotation, so leaving and returning to the
        // screen also refills the form.
        saveState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Since a retained fragment is not destroyed on rotation, this runs only when the form is
        // really closed. Blanking all four keys lets the next form start empty.
        accountState = context.getSharedPreferences(ACCOUNT_CREATE_STATE, Context.MODE_PRIVATE);
        editor = accountState.edit();

        // Removing all used data
        editor.putString(CUSTOMER_MODEL_STATE, "");
        editor.putString(CONTACT_MODEL_STATE, "");
        editor.putString(CUSTOMER_GROUPS_STATE, "");
        editor.putString(CUSTOMER_USERS_STATE, "");
        editor.commit();
    }
}
