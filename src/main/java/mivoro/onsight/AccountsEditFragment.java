/*
 * Edits an existing customer account held by the hosting AccountActivity. onCreateView binds the
 * form, registers listeners and fills the fields from the account. It then applies any draft saved
 * earlier in SharedPreferences, so a draft wins over the stored values. Groups, applied taxes and
 * assigned users are chosen in multi-choice dialogs that edit three selection lists, which
 * saveAccount turns into pipe-joined id strings after fieldsAreValid passes. onPause serializes
 * the form with Gson, and the next restoreState reads each entry once and then blanks it. The
 * photo and map dialogs feed results back through fields that are read on resume and on save.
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

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.AccountCreateModel;
import mivoro.onsight.models.AccountModelLight;
import mivoro.onsight.models.Contact;
import mivoro.onsight.models.ContactCreateModel;
import mivoro.onsight.models.ContactModelLight;
import mivoro.onsight.models.Subscriber;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.SubscriberAccountGroup;
import mivoro.onsight.models.TaxType;
import mivoro.onsight.models.User;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DeviceConnectivityHelper;
import mivoro.onsight.services.GPSTracker;

/**
 * Registered as the TextWatcher of the six billing address fields, so afterTextChanged copies
 * billing into shipping after each change while the same-as-billing box is checked. Nearly all
 * behaviour runs from listeners set up in onCreateView, and the view fields stay null until that
 * method has run.
 */
public class AccountsEditFragment extends Fragment implements TextWatcher {
    View rootView;
    EditText  companyName ;
    EditText  gpsCoordinates ;
    EditText  billingAddress1  ;
    EditText  billingAddress2 ;
    EditText  billingCity;
    EditText  billingCountry ;
    EditText  billingPostalCode ;
    EditText  billingState  ;
    EditText  shippingAddress1 ;
    EditText  shippingAddress2 ;
    EditText  shippingCity ;
    EditText  shippingCountry ;
    EditText  shippingPostalCode ;
    EditText  shippingState ;
    EditText  billingEmail ;
    LinearLayout generalData;
    LinearLayout billingData;
    LinearLayout shippingData;
    CheckBox sameAsBilling;
    CheckBox isTaxable;

    public ImageButton showMap;
    EditText primaryContactName;
    EditText primaryContactEmail;
    EditText primaryContactPhone;
    EditText notes;
    Button groupsData;
    Button appliedTaxesData;
    Button usersData;
    TextView taxableTextview;
    TextView appliedTaxesTextview;
    public ImageButton showCustomerPhotoOptions;
    Context context;
    /**
     * Set only while a map dialog is in use; onShowMap replaces it, and the dialog's result
     * callback sets it back to null.
     */
    private MapDialogFragment mapDialog;
    /**
     * Created in onCreateView and replaced by each onShowPhotoOptions call. saveAccount,
     * saveState, restoreState and onResume all read the photo state (drawImage, photoUrl,
     * imageName) from whichever instance is current, so a photo chosen in an earlier dialog is no
     * longer seen.
     */
    private PhotoDialogFragment photoDialog;
    String[] countryList;
    String[] statusList;
    public ImageView customerImage;
    /**
     * Image values passed into the account models; saveAccount and saveState fill them from the
     * photo dialog or from the current account before they build a model.
     */
    String primaryImage;
    String imageLocation;
    String photoUrl;
    /**
     * Passed as the parent id of the draft model in saveState; nothing in this class changes it
     * from 0.
     */
    long parentAccountId = 0;
    /**
     * Current selections shown on the three picker buttons. They start from the account's stored
     * groups, taxes and users and are edited by the dialogs. restoreState may replace the group
     * and user lists with deserialized copies, so code should not hold on to references to the old
     * lists.
     */
    List<SubscriberAccountGroup> selectedGroups = new ArrayList<>();
    List<TaxType> selectedTaxTypes = new ArrayList<>();
    List<User> selectedUsers = new ArrayList<>();
    /**
     * Passed to the account model to say whether the photo changed; saveAccount sets it to false
     * when no new photo was picked.
     */
    boolean isUpdatePhoto = true;
    /**
     * Keys inside the ACCOUNT_CREATE_STATE preferences file. Each one holds a single Gson JSON
     * string, written by saveState and blanked by restoreState after use.
     */
    private final String CUSTOMER_GROUPS_STATE = "CustomerGroupsState";
    private final String CUSTOMER_USERS_STATE = "CustomerUsersState";
    private final String CUSTOMER_MODEL_STATE = "CustomerModelState";
    private final String CONTACT_MODEL_STATE = "ContactModelState";
    private final String ACCOUNT_CREATE_STATE = "AccountCreateState";
    private SharedPreferences accountState;
    private SharedPreferences.Editor editor;
    /**
     * The company name field; companyName is later set to this same EditText, so both names refer
     * to one view.
     */
    EditText  name ;
    Subscriber currentSubscriber;
    /**
     * Remaining-character counter of whichever fullscreen edit dialog was opened last. It is a
     * field because the text watcher inside setAsFullscreenEditText writes to it.
     */
    TextView dialogTextCount;
    /**
     * The account being edited, taken from AccountActivity in onCreateView. It supplies the
     * initial form values and every account field the form does not edit, such as telephone and
     * discount settings.
     */
    SubscriberAccount currentAccount;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Caches the host activity. Later code casts it to AccountActivity, and those casts fail
        // for any other host.
        context= getActivity();
        super.onCreate(null);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // A photo dialog exists before any photo option is shown, so the drawImage checks in
        // restoreState, onResume, saveAccount and saveState always have a dialog object to read.
        photoDialog=new PhotoDialogFragment();
        currentAccount=((AccountActivity)getActivity()).currentAccount;
        rootView = inflater.inflate(R.layout.accounts_edit_fragment, container, false);

        name = rootView.findViewById(R.id.comapanyNamedataEdit);
        // Returning true consumes every editor action, so the keyboard's own handling never runs.
        // On Next, the keyboard is hidden and focus is dropped instead of moving on to another
        // field.
        name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    hideKeyboard();
                    v.clearFocus();
                }

                return true;
            }
        });
        taxableTextview=rootView.findViewById(R.id.taxableTextview);
        isTaxable = rootView.findViewById(R.id.isTaxableCheckBox);
        // Ticking taxable enables the applied-taxes button. Unticking disables it, resets its text
        // to None and empties selectedTaxTypes, so an untaxed account is saved with no tax ids.
        // The isEnabled check runs just after setEnabled, so it follows the new box state.
        isTaxable.setOnCheckedChangeListener(new  CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                appliedTaxesData.setEnabled(arg1);
                if(!appliedTaxesData.isEnabled()){
                    appliedTaxesData.setText(getText(R.string.None));
                    selectedTaxTypes.clear();
                }
            }
        });
        appliedTaxesTextview=rootView.findViewById(R.id.appliedTaxesTextview);
        appliedTaxesData=rootView.findViewById(R.id.appliedTaxesDataText);
        appliedTaxesData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectAppliedTaxesDialog();
            }
        });
        // Applied taxes are hidden unless the subscriber uses customer tax, and the whole taxable
        // section is hidden unless the subscriber is an early adopter. The two checks are
        // independent, so either one alone can hide the tax picker.
        currentSubscriber= AppSession.getInstance().getCurrentSubscriber();
        if(!currentSubscriber.isCustomerTax()){
            appliedTaxesTextview.setVisibility(View.GONE);
            appliedTaxesData.setVisibility(View.GONE);
        }
        if(!currentSubscriber.isEarlyAdopter()){
            appliedTaxesTextview.setVisibility(View.GONE);
            appliedTaxesData.setVisibility(View.GONE);
            taxableTextview.setVisibility(View.GONE);
            isTaxable.setVisibility(View.GONE);
        }
        groupsData= rootView.findViewById(R.id.groupsDataText);
        groupsData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectGroupsDialog();
            }
        });
        primaryContactName = rootView.findViewById(R.id.primaryContactName);
        primaryContactEmail = rootView.findViewById(R.id.primaryContactEmail);
        primaryContactPhone = rootView.findViewById(R.id.primaryContactPhone);

        companyName = name;
        gpsCoordinates = rootView.findViewById(R.id.gpsCoordinatesEdit);
        billingAddress1 = rootView.findViewById(R.id.billingAddress1);
        billingAddress2 = rootView.findViewById(R.id.billingAddress2);
        billingCountry = rootView.findViewById(R.id.billingCountryEdit);
        billingPostalCode = rootView.findViewById(R.id.billingPostalCode);
        billingState = rootView.findViewById(R.id.billingState);
        billingEmail = rootView.findViewById(R.id.billingEmail);

        shippingAddress1 = rootView.findViewById(R.id.shippingAddress1);
        shippingAddress2 = rootView.findViewById(R.id.shippingAddress2);

        shippingPostalCode = rootView.findViewById(R.id.shippingPostalCode);
        shippingCountry = rootView.findViewById(R.id.shippingCountry);
        notes = rootView.findViewById(R.id.CustomerNotesEditText);
        // Notes are edited in a fullscreen dialog capped at 4000 characters rather than inline.
        setAsFullscreenEditText(notes,4000);

        countryList = getResources().getStringArray(R.array.country_list);
        statusList = getResources().getStringArray(R.array.status_list);

        usersData = rootView.findViewById(R.id.userDataSpinner);
        usersData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectUsersDialog();
            }
        });
        sameAsBilling = rootView.findViewById(R.id.sameAsBillingCheckBox);
        // Checking the box disables the six shipping fields and copies billing into them once;
        // later billing edits keep them in step through afterTextChanged. Unchecking only
        // re-enables the fields and leaves the copied text in place. shippingCity and billingCity
        // are assigned further down, which works because this listener first runs on a later
        // change of the box.
        sameAsBilling.setOnCheckedChangeListener(new  CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                shippingAddress1.setEnabled(!arg1);
                shippingAddress2.setEnabled(!arg1);
                shippingCity.setEnabled(!arg1);
                shippingPostalCode.setEnabled(!arg1);
                shippingState.setEnabled(!arg1);
                shippingCountry.setEnabled(!arg1);
                if (arg1) {
                    shippingAddress1.setText(billingAddress1.getText().toString());
                    shippingAddress2.setText(billingAddress2.getText().toString());
                    shippingCity.setText(billingCity.getText().toString());
                    shippingPostalCode.setText(billingPostalCode.getText().toString());
                    shippingState.setText(billingState.getText().toString());
                    shippingCountry.setText(billingCountry.getText().toString());

                }
            }
        });
        billingCity = rootView.findViewById(R.id.billingCity);
        // On Next from billing city, focus jumps to the billing country field and a click is
        // performed on it, so any click handling on that field runs as if it had been tapped.
        billingCity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    hideKeyboard();
                    v.clearFocus();
                    EditText editText =(EditText) rootView.findViewById(R.id.billingCountryEdit);
                    editText.requestFocus();
                    editText.performClick();
                }

                return true;
            }
        });

        generalData = rootView.findViewById(R.id.generalData);
        billingData = rootView.findViewById(R.id.billingData);
        shippingData = rootView.findViewById(R.id.shippingData);;
        shippingCountry = rootView.findViewById(R.id.shippingCountry);
        shippingCity = rootView.findViewById(R.id.shippingCity);
        // On Next from shipping city, focus moves to shipping country and a click is performed on
        // it, in the same way as the billing city step.
        shippingCity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    hideKeyboard();
                    v.clearFocus();
                    shippingCountry.requestFocus();
                    shippingCountry.performClick();
                }

                return true;
            }
        });
        // Final so that the shipping state listener below can move focus to it.
        final Button updateButton = rootView.findViewById(R.id.updateButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAccount();
            }
        });
        shippingState = rootView.findViewById(R.id.shippingState);
        shippingState.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    hideKeyboard();
                    v.clearFocus();
                    updateButton.requestFocus();
                }
                // Because && binds tighter than ||, this runs for an Enter key event or for the
                // Done action. Next alone is already handled above.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    v.clearFocus();
                    updateButton.requestFocus();
                }
                return true;
            }
        });

        // Registered before updateData and restoreState fill the fields. Their setText calls
        // therefore also fire afterTextChanged and, if same-as-billing is checked, overwrite
        // shipping with billing.
        billingAddress1.addTextChangedListener(this);
        billingAddress2.addTextChangedListener(this);
        billingCity.addTextChangedListener(this);
        billingPostalCode.addTextChangedListener(this);
        billingState.addTextChangedListener(this);
        billingCountry.addTextChangedListener(this);
        showCustomerPhotoOptions = rootView.findViewById(R.id.showCustomerPhotoOptions);
        showCustomerPhotoOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // Disabling the button first makes further taps do nothing until it is enabled again,
            // so one tap opens one photo dialog.
            showCustomerPhotoOptions.setEnabled(false);
            onShowPhotoOptions();
            }
        });
        showMap = rootView.findViewById(R.id.showMap);
        showMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled before opening, so further taps do nothing until the button is enabled
                // again and only one map dialog opens.
                showMap.setEnabled(false);
            onShowMap();
            }
        });
        // Order matters here. loadCustomerImage binds customerImage, which restoreState uses. The
        // load methods fill the selection lists before restoreState may replace them. updateData
        // sets the taxable box after loadAppliedTaxesData has disabled the taxes button, so the
        // box's listener decides the enabled state when the value changes. restoreState runs last,
        // so a saved draft overrides the stored account values.
        loadCustomerImage();
        loadGroupsData();
        loadUsersData();
        loadAppliedTaxesData();
        updateData();
        restoreState();
        return rootView;
    }
    /**
     * Turns a field into a launcher for a fullscreen edit dialog. Tapping the field copies its
     * text into the dialog, and only the confirm button writes the dialog text back. Back
     * dismisses without saving because the dialog is cancelable, while taps outside are ignored.
     * With a limit above 0, a LengthFilter caps input and the counter shows characters left; for
     * example, limit 4000 with 150 characters shows 3850. With limit 0 or less there is no cap and
     * the counter is not set.
     */
    private void setAsFullscreenEditText(final EditText textField,final int limit){
        textField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog referenceEditDialog=showDialog(R.style.CustomDialog,R.layout.edit_area_dialog,true,false);
                Button confirmText = referenceEditDialog.findViewById(R.id.confirmText);
                final EditText editTextArea= referenceEditDialog.findViewById(R.id.dialogText);
                editTextArea.setText(textField.getText());
                if(limit>0){
                    dialogTextCount = referenceEditDialog.findViewById(R.id.dialogTextCountIndicator);
                    dialogTextCount.setText((limit-textField.getText().toString().length())+"");
                    editTextArea.setFilters(new InputFilter[] {new InputFilter.LengthFilter(limit)});
                    editTextArea.addTextChangedListener(new TextWatcher(){


                        public void afterTextChanged(Editable s) {}

                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            // Recomputed from the full text on each change, so pasted text and
                            // deletions are both counted.
                            dialogTextCount.setText((limit-editTextArea.getText().toString().length())+"");
                        }});
                }

                confirmText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        textField.setText(editTextArea.getText().toString());
                        editTextArea.clearFocus();
                        // Hides the soft keyboard before dismissing, using the dialog field's
                        // window token because that field held focus.
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editTextArea.getWindowToken(), 0);
                        referenceEditDialog.dismiss();
                    }
                });

                // The size is set before show so the dialog fills the whole screen.
                referenceEditDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                referenceEditDialog.show();
            }
        });
    }
    /**
     * Builds a Dialog with the given theme and layout but does not show it. Callers find their
     * views with dialog.findViewById and call show themselves.
     */
    protected Dialog showDialog(int dialogStyle, int dialogLayout, boolean cancelable, boolean canceledOnTouchOutside){
        Dialog dialog = new Dialog(context, dialogStyle);
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        final View dialogView = inflater.inflate(dialogLayout, null);
        dialog.setContentView(dialogView);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }
    private void onShowMap() {



        // Being offline only shows a warning; the map dialog is still opened.
        if(!DeviceConnectivityHelper.getInstance().isOnline()){
            Toast.makeText(context,getText(R.string.mapsNoInternet),Toast.LENGTH_LONG).show();
        }
        String billingAddress = billingAddress1.getText().toString() + ","
                + billingAddress2.getText().toString() + ","
                + billingCity.getText().toString() + ","
                + billingState.getText().toString() + ","
                + billingCountry.getText().toString() + ","
                + billingPostalCode.getText().toString();

        String shippingAddress = shippingAddress1.getText().toString() + ","
                + shippingAddress2.getText().toString() + ","
                + shippingCity.getText().toString() + ","
                + shippingState.getText().toString() + ","
                + shippingCountry.getText().toString() + ","
                + shippingPostalCode.getText().toString();

        mapDialog = null;
        mapDialog = new MapDialogFragment();

        // The dialog receives the current coordinate text and both addresses under these keys. A
        // blank coordinate string is passed as it is.
        Bundle dialogBundle = new Bundle();
        dialogBundle.putString("gpsCoordinates", gpsCoordinates.getText().toString());
        dialogBundle.putString("billingAddress", billingAddress);
        dialogBundle.putString("shippingAddress", shippingAddress);
        mapDialog.setArguments(dialogBundle);

        // The result replaces the coordinates text without any check here; fieldsAreValid
        // validates it on save.
        mapDialog.setMapDialogResult(new MapDialogFragment.OnMapDialogResult() {


            public void finish(String resultGpsCoordinates) {
                // Update the UI with the new gps coordinates
                gpsCoordinates.setText(resultGpsCoordinates);
                mapDialog = null;
            }
        });
        mapDialog.show(getFragmentManager(), "MAP");


    }
    /**
     * Shows all of the subscriber's account groups, with those already in selectedGroups ticked.
     * Each tick or untick updates selectedGroups at once, so the OK button has no listener and
     * only closes the dialog. The button label is rebuilt after every change.
     */
    private void showSelectGroupsDialog(){
        final List<SubscriberAccountGroup> accountGroups = OnSightDbRepository.getInstance().getAccountGroupsBySubscriber(AppSession.getInstance().subscriberId);
        final boolean[] checkedGroups = new boolean[accountGroups.size()];
        // mark the items that are already selected
        for( int i = 0; i < checkedGroups.length; i++){
            // Matching uses List.contains, so the ticked state follows SubscriberAccountGroup's
            // equals.
            checkedGroups[i] = selectedGroups.contains(accountGroups.get(i));
        }

        CharSequence[] groupNames = new CharSequence[accountGroups.size()];
        int  x=0;
        for(SubscriberAccountGroup accountGroup:accountGroups){
            groupNames[x] = accountGroup.name;
            x++;
        }

        DialogInterface.OnMultiChoiceClickListener filterListener = new DialogInterface.OnMultiChoiceClickListener(){

            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if(isChecked){
                    selectedGroups.add(accountGroups.get(which));
                }else{
                    selectedGroups.remove(accountGroups.get(which));
                }
                // Names are joined with " ," and only the last character is cut; groups A and B
                // give "A ,B ," and then "A ,B ". An empty selection shows the default text
                // instead.
                String displayselectedGroups="";
                for(SubscriberAccountGroup selectedGroup:selectedGroups){
                    displayselectedGroups+=selectedGroup.name+" ,";
                }
                if(displayselectedGroups.length()>0){
                    groupsData.setText(displayselectedGroups.substring(0, displayselectedGroups.length() - 1));
                }else{
                    groupsData.setText(getString(R.string.groupsDefaultText));
                }

            }

        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.SelectCustomerGroups));
        builder.setPositiveButton(getString(R.string.btnOk), null);
        builder.setMultiChoiceItems(groupNames, checkedGroups, filterListener);
        AlertDialog dialog = builder.create();

        dialog.show();
    }
    /**
     * Same pattern as the group picker, applied to the subscriber's tax types and
     * selectedTaxTypes. An empty selection shows None. This is reachable only while the button is
     * enabled, which means the taxable box is ticked.
     */
    private void showSelectAppliedTaxesDialog(){
        final List<TaxType> appliedTaxes = OnSightDbRepository.getInstance().getTaxTypesBySubscriber(AppSession.getInstance().subscriberId);
        final boolean[] checkedTaxes = new boolean[appliedTaxes.size()];
        // mark the items that are already selected
        for( int i = 0; i < checkedTaxes.length; i++){
            checkedTaxes[i] = selectedTaxTypes.contains(appliedTaxes.get(i));
        }

        CharSequence[] taxNames = new CharSequence[appliedTaxes.size()];
        int  x=0;
        for(TaxType taxType:appliedTaxes){
            taxNames[x] = taxType.name;
            x++;
        }

        DialogInterface.OnMultiChoiceClickListener filterListener = new DialogInterface.OnMultiChoiceClickListener(){

            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if(isChecked){
                    selectedTaxTypes.add(appliedTaxes.get(which));
                }else{
                    selectedTaxTypes.remove(appliedTaxes.get(which));
                }
                String displaySelectedTaxes="";
                for(TaxType selectedTax:selectedTaxTypes){
                    displaySelectedTaxes+=selectedTax.name+" ,";
                }
                if(displaySelectedTaxes.length()>0){
                    appliedTaxesData.setText(displaySelectedTaxes.substring(0, displaySelectedTaxes.length() - 1));
                }else{
                    appliedTaxesData.setText(getText(R.string.None));
                }

            }

        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getText(R.string.SelectCustomerTaxes));
        builder.setPositiveButton(getText(R.string.ok), null);
        builder.setMultiChoiceItems(taxNames, checkedTaxes, filterListener);
        AlertDialog dialog = builder.create();

        dialog.show();

    }
    /**
     * Lists only the subscriber's users that are not customer logins. Adding a user is always
     * allowed. Removing the signed-in user, whose objectId equals the session userId, shows a
     * message and returns before remove, so that user stays in selectedUsers.
     */
    private void showSelectUsersDialog(){

        final List<User> allUsers = OnSightDbRepository.getInstance().getUsersBySubscriber(AppSession.getInstance().subscriberId);
        final List<User> users = new ArrayList<User>();
        for (User u : allUsers)
            if (!u.IsCustomerLogin()) users.add(u);

        final boolean[] checkedUsers = new boolean[users.size()];
        // mark the items that are already selected
        for( int i = 0; i < checkedUsers.length; i++){
            checkedUsers[i] = selectedUsers.contains(users.get(i));
        }

        CharSequence[] userNames = new CharSequence[users.size()];
        int  x=0;
        for(User user:users){
            userNames[x] = user.getName();
            x++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.SelectUsers));
        builder.setPositiveButton(getString(R.string.btnOk), null);

        builder.setMultiChoiceItems(userNames, checkedUsers, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    selectedUsers.add(users.get(which));
                } else {
                    User u = users.get(which);
                    if (u.objectId == AppSession.getInstance().userId) {
                        errorMessage(context.getString(R.string.deAssignFromSelfNotAllowedMessage));
                        // After the refused removal, the checked array is rebuilt from
                        // selectedUsers.
                        for (int i = 0; i < checkedUsers.length; i++){
                            checkedUsers[i] = selectedUsers.contains(users.get(i));
                        }
                        ((AlertDialog)dialog).getListView().setItemChecked(which, false);
                        return;
                    }

                    selectedUsers.remove(u);
                }
                displaySelectedUsers();
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();

    }

    /**
     * Shows the selected user names in the same format as the group picker. Once at least one user
     * is chosen, it clears the button error left by fieldsAreValid. With no users selected, it
     * shows the groups default text.
     */
    private void displaySelectedUsers(){
        String displayselectedUsers="";
        for(User selectedUser:selectedUsers){
            displayselectedUsers+=selectedUser.getName()+" ,";
        }
        if(displayselectedUsers.length()>0){
            usersData.setText(displayselectedUsers.substring(0, displayselectedUsers.length() - 1));
            usersData.setError(null);
        }else{
            usersData.setText(getString(R.string.groupsDefaultText));
        }
    }
    /**
     * Seeds selectedUsers from the account's allocated users when it has any, then shows them on
     * the button.
     */
    private void loadUsersData() {

        if(currentAccount.hasAllocatedTo()){
            for(User user:currentAccount.getAllocatedTo()){
                selectedUsers.add(user);

            }
        }
        displaySelectedUsers();
    }
    /**
     * Matches the whole string against Android's EMAIL_ADDRESS pattern. Callers skip this check
     * for empty input, so email stays optional.
     */
    private boolean validEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    /**
     * Checks every rule without stopping at the first failure, so all bad fields get their error
     * at once, and returns false if any rule failed. The name must be non-blank after trim.
     * Coordinates are checked with GPSTracker.isValidGps only when non-blank. The contact name is
     * required only if the account already has a primary contact. Both emails are checked only
     * when non-empty. At least one user must be selected; otherwise a toast is shown and the users
     * button gets focus.
     */
    private boolean fieldsAreValid(){

        // Reset errors
        name.setError(null);
        primaryContactName.setError(null);
        primaryContactEmail.setError(null);
        primaryContactPhone.setError(null);

        boolean valid = true;

        //Name Validation
        if (name.getText() != null) {
            if (name.getText().toString().trim().isEmpty()) {
                name.setError(getString(R.string.errorCompanyName));
                valid = false;
            }
        }

        if (!gpsCoordinates.getText().toString().trim().equals("")){
            if (!GPSTracker.isValidGps(gpsCoordinates.getText().toString().trim())) {
                gpsCoordinates.setError(getString(R.string.errorGPSCoordinatesInvalid));
                valid = false;
            }
        }

        //PrimaryContact validation

        if (currentAccount.getPrimaryContact() != null) { // if a primary contact exists

            //Name
            if (primaryContactName.getText() != null) {
                if (primaryContactName.getText().toString().isEmpty()) {
                    primaryContactName.setError(getString(R.string.errorContactName));
                    valid = false;
                }
            }
        }
        if (!primaryContactEmail.getText().toString().isEmpty()) { // Contact email is optional:
            if (!validEmail(primaryContactEmail.getText().toString())) {
                primaryContactEmail.setError(getString(R.string.errorContactEmailInvalid));
                valid = false;
            }
        }
        if (!billingEmail.getText().toString().isEmpty()) { // Billing email is optional:
            if (!validEmail(billingEmail.getText().toString())) {
                billingEmail.setError(getString(R.string.errorContactEmailInvalid));
                valid = false;
            }
        }

        if (selectedUsers.size() == 0) {
            errorMessage(getString(R.string.errorAllocateAccountForUser));
            usersData.setError(getString(R.string.errorAllocateAccountForUser));
            usersData.requestFocus();
            valid = false;
        }

        return valid;
    }
    /**
     * Runs only when fieldsAreValid passes. It reads the form, turns each selection into an id
     * string and picks the photo. It then builds an AccountModelLight that keeps the non-form
     * fields from currentAccount and saves through AccountActivity, with either the existing
     * primary contact or a new one. Here status is Active and createdDate is the current time in
     * the app's record date format. Any exception is logged and shown as a toast.
     */
    public void saveAccount(){
        if (fieldsAreValid()){
            try{
                String accountName = name.getText().toString().trim();
                String status = "Active";
                String billingAddLine1 = billingAddress1.getText().toString();
                String billingAddLine2 = billingAddress2.getText().toString();
                String billingCity1 = billingCity.getText().toString();
                String billingCountry1 = billingCountry.getText().toString();
                String billingCode = billingPostalCode.getText().toString();
                String billingState1 = billingState.getText().toString();
                String shippingAddLine1 = shippingAddress1.getText().toString();
                String shippingAddLine2 = shippingAddress2.getText().toString();
                String shippingCity1 = shippingCity.getText().toString();
                String shippingCountry1 = shippingCountry.getText().toString();
                String shippingCode = shippingPostalCode.getText().toString();
                String shippingState1 = shippingState.getText().toString();
                String createdDate = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat).format(new Date());
                // Each id is followed by a pipe, so users 3 and 7 give "3|7|" and no users give
                // "". Groups and tax types below use the same format.
                StringBuilder ws = new StringBuilder();

                for( User u : selectedUsers )
                    ws.append(u.objectId).append("|");

                String workingStaff = ws.toString();

                StringBuilder g = new StringBuilder();

                for( SubscriberAccountGroup ag : selectedGroups )
                    g.append(ag.objectId).append("|");

                String groupIds = g.toString();

                String gpsCoords = gpsCoordinates.getText().toString().trim();
                boolean istaxable = isTaxable.isChecked();
                StringBuilder tt = new StringBuilder();
                for (TaxType tType : selectedTaxTypes)
                    tt.append(tType.objectId).append("|");
                String taxtypeIds = tt.toString();
                // A drawn image means a new photo was picked: it is copied into the asset folder,
                // and the copy's result becomes primaryImage. Otherwise the account's existing
                // image values are kept and isUpdatePhoto is set to false.
                if (photoDialog.drawImage != null) {
                    primaryImage = Utility.CopyImageToLocalPath(photoDialog.photoUrl,
                            AppConfiguration.getInstance().AssetDestinationPath+File.separator);
                    photoUrl = photoDialog.photoUrl;
                }else{
                    primaryImage = currentAccount.primaryImage;
                    imageLocation = currentAccount.imageLocation;
                    isUpdatePhoto = false;
                }
                String notes1 = notes.getText().toString().trim();
                String billingEmail1 = billingEmail.getText().toString();

                // Fields that are not on this form, such as phones, email, website, industry code,
                // tax number, discounts and parent id, are copied from currentAccount so the
                // update carries them unchanged.
                AccountModelLight newAccount = new AccountModelLight(currentAccount.id, AppSession.getInstance().subscriberId,
                        accountName, workingStaff, currentAccount.parentAccountId, status, currentAccount.telephone, currentAccount.mobile, currentAccount.email
                        , currentAccount.website, currentAccount.industryCode, currentAccount.taxNumber, currentAccount.notes,
                        billingAddLine1, billingAddLine2, billingCity1, billingCountry1, billingCode,
                        billingState1, shippingAddLine1, shippingAddLine2, shippingCity1, shippingCountry1, shippingCode,
                        shippingState1, createdDate, currentAccount.uniqueId, currentAccount.applyDiscountPercentage, currentAccount.discountPercentage,
                        currentAccount.allowUserOverrideDiscountPercentage, currentAccount.maxAllowableDiscountPercentage,
                        groupIds, gpsCoords,istaxable,taxtypeIds,imageLocation,primaryImage,
                        photoUrl,isUpdatePhoto,notes1,billingEmail1);

                Contact contact = currentAccount.getPrimaryContact();
                //Split Name
                String name = primaryContactName.getText().toString();
                String firstname;
                String lastname;
                // Splits the contact name on whitespace. The last word becomes the surname, and
                // the remaining words, rejoined with single spaces, become the first name. For
                // "first middle last" this gives first name "first middle" and surname "last". A
                // name with no space becomes the first name with an empty surname.
                if (name.contains(" ")) {
                    String nameParts[] = name.split("\\s+");
                    lastname = nameParts[nameParts.length - 1];
                    nameParts[nameParts.length - 1] = "";
                    firstname = TextUtils.join(" ", nameParts).trim();
                }else{
                    firstname = name;
                    lastname = "";
                }
                // An existing primary contact is updated in place. It keeps its id and the fields
                // not on the form, and its name, phone and email are replaced.
                if(contact!=null){
                    ContactModelLight model = new ContactModelLight(contact.Id,currentAccount.subscriberId, firstname , lastname, currentAccount.objectId, contact.reportsToId, primaryContactPhone.getText().toString(), contact.mobile,
                            primaryContactEmail.getText().toString(), contact.secondaryEmail, contact.status, contact.contactType, contact.dateOfBirth, contact.jobTitle.toString(), contact.mailingAddress1, contact.mailingAddress2, contact.mailingCity, contact.mailingCountry, contact.mailingPostalCode, contact.mailingState,createdDate, contact.uniqueId,currentAccount.uniqueId,true);
                    ((AccountActivity) context).saveExistingAccountWithExistingContact(newAccount, model);
                }
                else{

                    // Without an existing contact, a new one is built only when a contact name was
                    // typed, with status Active and type DecisionMaker. Otherwise null is passed
                    // to the activity.
                    ContactCreateModel model =(primaryContactName.getText()!=null && !primaryContactName.getText().toString().equals(""))?new ContactCreateModel(currentAccount.subscriberId, firstname , lastname, currentAccount.objectId, 0, primaryContactPhone.getText().toString(), "",
                            primaryContactEmail.getText().toString(), "", "Active", "DecisionMaker", "", "", "", "", "", "", "", "",createdDate, "",currentAccount.uniqueId,true):null;
                    ((AccountActivity) context).saveExistingAccountWithNewContact(newAccount, model);
                }


            }catch (Exception ex){
                // Any failure while building or saving is logged and shown to the user; the form
                // stays as it was.
                Log.v("Exception",ex.toString());
                errorMessage(ex.toString());
            }
        }
    }
    /**
     * Seeds selectedGroups from the account's groups and shows their names joined as in the
     * picker. With no groups, the button shows the default text.
     */
    private void loadGroupsData() {

        String displayselectedGroups = "";

        if(currentAccount.hasGroups()){
            for(SubscriberAccountGroup group:currentAccount.getGroups()){
                selectedGroups.add(group);
                displayselectedGroups+=group.name+" ,";
            }
            displayselectedGroups = displayselectedGroups.substring(0, displayselectedGroups.length() - 1);
            groupsData.setText(displayselectedGroups);
        }else{
            groupsData.setText(getString(R.string.groupsDefaultText));
        }
    }
    /**
     * Seeds selectedTaxTypes from the account's taxes and shows them, then always disables the
     * button. Only the taxable box's listener enables it again.
     */
    private void loadAppliedTaxesData() {

        String displayselectedTaxes = "";

        if(currentAccount.hasAllocatedTaxes()){
            for(TaxType tax:currentAccount.getAllocatedTaxes()){
                selectedTaxTypes.add(tax);
                displayselectedTaxes+=tax.name+" ,";
            }
            displayselectedTaxes = displayselectedTaxes.substring(0, displayselectedTaxes.length() - 1);
            appliedTaxesData.setText(displayselectedTaxes);
        }else{
            appliedTaxesData.setText(getText(R.string.None));
        }
        appliedTaxesData.setEnabled(false);
    }
    /**
     * Copies the stored account values into the form. Setting the billing fields fires this
     * fragment's TextWatcher and may copy billing into shipping, but shipping is then set from the
     * account, so its stored values win.
     */
    public void updateData() {


        companyName.setText(currentAccount.name);
        isTaxable.setChecked(currentAccount.isTaxable);
        gpsCoordinates.setText(currentAccount.gpsCoords);

        billingAddress1.setText(currentAccount.billingAddress1);
        billingAddress2.setText(currentAccount.billingAddress2);
        billingCity.setText(currentAccount.billingCity);
        billingCountry.setText(currentAccount.billingCountry);
        billingPostalCode.setText(currentAccount.billingPostalCode);
        billingState.setText(currentAccount.billingState);

        shippingAddress1.setText(currentAccount.shippingAddress1);
        shippingAddress2.setText(currentAccount.shippingAddress2);

        shippingCity.setText(currentAccount.shippingCity);
        shippingCountry.setText(currentAccount.shippingCountry);
        shippingPostalCode.setText(currentAccount.shippingPostalCode);
        shippingState.setText(currentAccount.shippingState);
        notes.setText(currentAccount.notes);
        billingEmail.setText(currentAccount.billingEmail);
        Contact primaryContact = currentAccount.getPrimaryContact();

        if(primaryContact!=null){
            // Only the combined name from getName is shown; saveAccount splits it back into first
            // name and surname.
            primaryContactName.setText(primaryContact.getName());
            primaryContactEmail.setText(primaryContact.email);
            primaryContactPhone.setText(primaryContact.telephone);
        }else{
            primaryContactName.setText("");
            primaryContactEmail.setText("");
            primaryContactPhone.setText("");
        }
        // Only administrators can open the users picker.
        usersData.setEnabled(AppSession.getInstance().getCurrentUser().getIsAdministrator());


    }
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {
    }

    /**
     * While same-as-billing is checked, copies all six billing values into shipping on any billing
     * change. The shipping fields have no watcher, so this does not loop.
     */
    public void afterTextChanged(Editable s) {
        if (sameAsBilling.isChecked()) {
            shippingAddress1.setText(billingAddress1.getText().toString());
            shippingAddress2.setText(billingAddress2.getText().toString());
            shippingCity.setText(billingCity.getText().toString());
            shippingPostalCode.setText(billingPostalCode.getText().toString());
            shippingState.setText(billingState.getText().toString());
            shippingCountry.setText(billingCountry.getText().toString());
        }
    }

    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {

    }
    @Override
    public void onResume() {
        super.onResume();
        // A photo picked in the current photo dialog is shown when the fragment resumes.
        if(photoDialog.drawImage!=null){
            customerImage.setImageDrawable(photoDialog.drawImage);
        }
    }
    /**
     * Uses the activity's focused view for the window token. The editor listeners call this before
     * clearing focus, while that view is still focused.
     */
    private void hideKeyboard() {
        View view = ((AccountActivity)context).getCurrentFocus();
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    public void errorMessage(String message){
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();
    }
    private void loadCustomerImage() {


        customerImage =  rootView.findViewById(R.id.customerPhoto);

        // Loads the account's stored image at 140 by 140. When that gives null, the layout's
        // default image stays.
        Bitmap b = AppSession.getImage(currentAccount.primaryImage,null, 140,140);

        if (b != null)
            customerImage.setImageBitmap(b);

    }
    /**
     * Each call discards the previous dialog object, along with its photo state, and shows a new
     * one.
     */
    private void onShowPhotoOptions() {
        photoDialog = null;
        photoDialog = new PhotoDialogFragment();

        photoDialog.show(getFragmentManager(), "PHOTO");
    }
    /**
     * Saves the in-progress form as a draft create model in private preferences. It runs only once
     * the view exists, meaning name is non-null. Operational hours are empty, status is Active,
     * and the photo values come from the dialog only when a photo was drawn. The contact is
     * included only when a name was typed; otherwise Gson writes the JSON text null.
     */
    public void saveState() {


        if(name!=null) {

            String accountName = name.getText().toString().trim();
            Boolean istaxable = isTaxable.isChecked();
            String status = "Active";
            String operationalHoursMonday = "";
            String operationalHoursTuesday = "";
            String operationalHoursWednesday = "";
            String operationalHoursThursday = "";
            String operationalHoursFriday = "";
            String operationalHoursSaturday = "";
            String operationalHoursSunday = "";
            String billingAddLine1 = billingAddress1.getText().toString();
            String billingAddLine2 = billingAddress2.getText().toString();
            String billingCity1 = billingCity.getText().toString();
            String billingCountry1 = billingCountry.getText().toString();
            String billingCode = billingPostalCode.getText().toString();
            String billingState1 = billingState.getText().toString();
            String shippingAddLine1 = shippingAddress1.getText().toString();
            String shippingAddLine2 = shippingAddress2.getText().toString();
            String shippingCity1 = shippingCity.getText().toString();
            String shippingCountry1 = shippingCountry.getText().toString();
            String shippingCode = shippingPostalCode.getText().toString();
            String shippingState1 = shippingState.getText().toString();
            StringBuilder ws = new StringBuilder();

            for( User u : selectedUsers )
                ws.append(u.objectId).append("|");

            String workingStaff = ws.toString();

            StringBuilder g = new StringBuilder();
            for( SubscriberAccountGroup ag : selectedGroups )
                g.append(ag.objectId).append("|");
            String groupIds = g.toString();

            String gpsCoords = gpsCoordinates.getText().toString().trim();

            if (photoDialog.drawImage != null) {
                primaryImage = photoDialog.imageName;
                photoUrl = photoDialog.photoUrl;
            }
            String notes1 = notes.getText().toString().trim();
            String billingEmail1 = billingEmail.getText().toString();


            AccountCreateModel model = new AccountCreateModel(AppSession.getInstance().subscriberId, accountName, parentAccountId, workingStaff, status, operationalHoursMonday, operationalHoursTuesday, operationalHoursWednesday
                    , operationalHoursThursday, operationalHoursFriday, operationalHoursSaturday, operationalHoursSunday,
                    billingAddLine1, billingAddLine2, billingCity1, billingCountry1, billingCode,
                    billingState1, shippingAddLine1, shippingAddLine2, shippingCity1, shippingCountry1, shippingCode,
                    shippingState1,null,null, null, false, 0, false, 0,
                    groupIds, gpsCoords, istaxable, null,"",primaryImage,photoDialog.photoUrl,notes1,billingEmail1);

            ContactCreateModel contactModel;
            if(primaryContactName.getText()!=null && !primaryContactName.getText().toString().equals("")){
                //Split Name
                String name = primaryContactName.getText().toString();
                String firstname;
                String lastname;
                if (name.contains(" ")) {
                    String nameParts[] = name.split("\\s+");
                    lastname = nameParts[nameParts.length - 1];
                    nameParts[nameParts.length - 1] = "";
                    firstname = TextUtils.join(" ", nameParts).trim();
                }else{
                    firstname = name;
                    lastname = "";
                }
                contactModel = new ContactCreateModel(AppSession.getInstance().subscriberId, firstname , lastname, model.objectId, 0, primaryContactPhone.getText().toString(), "",
                        primaryContactEmail.getText().toString(), "", "Active", "DecisionMaker", "", "", "", "", "", "", "", "",null, "",null,true);
            }else{
                contactModel=null;
            }

            Gson aGson = new Gson();
            String jAccount = aGson.toJson(model);
            String jContact = aGson.toJson(contactModel);
            String jGroups = aGson.toJson(selectedGroups);
            String jUsers = aGson.toJson(selectedUsers);

            // Every draft goes to one preferences file under fixed keys, so a newer draft replaces
            // an older one. commit writes synchronously, so the draft is stored by the time this
            // returns.
            accountState= context.getSharedPreferences(ACCOUNT_CREATE_STATE, Context.MODE_PRIVATE);
            editor=accountState.edit();


            editor.putString(CUSTOMER_GROUPS_STATE,jGroups);
            editor.putString(CUSTOMER_USERS_STATE,jUsers);
            editor.putString(CUSTOMER_MODEL_STATE,jAccount);
            editor.putString(CONTACT_MODEL_STATE,jContact);
            editor.commit();
        }
    }
    /**
     * Applies the draft written by saveState over the form, then blanks each key it used, so a
     * draft is applied only once. Each part is checked on its own, and an empty string means
     * nothing was saved for it. All blanking edits go through one editor and are written by the
     * final commit.
     */
    public  void restoreState(){
        accountState= context.getSharedPreferences(ACCOUNT_CREATE_STATE, Context.MODE_PRIVATE);
        editor=accountState.edit();
        Gson aGson = new Gson();

        String jAccount = accountState.getString(CUSTOMER_MODEL_STATE,"");
        if(!jAccount.equals(null)&&!jAccount.equals("")){
            AccountCreateModel model = aGson.fromJson(jAccount,AccountCreateModel.class);
            name.setText(model.name);
            isTaxable.setChecked(model.isTaxable);
            // Photo values from the draft are put back on the current photo dialog, so the dialog
            // again holds the draft's photo path and image name.
            photoDialog.photoUrl=model.photoUrl;
            photoDialog.imageName=model.primaryImage;
            // An empty path never exists, so no image is decoded when neither the draft nor this
            // fragment has a photo path.
            File imgFile=new File("");
            if(photoDialog.photoUrl!=null){
                 imgFile = new  File(photoDialog.photoUrl);
            }
            else{
                if(photoUrl!=null){
                    imgFile = new  File(photoUrl);
                }
            }

            if(imgFile.exists()){
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                customerImage.setImageBitmap(myBitmap);
            }
            billingAddress1.setText(model.billingAddLine1);
            billingAddress2.setText(model.billingAddLine2);
            billingCity.setText(model.billingCity);
            billingCountry.setText(model.billingCountry);
            billingPostalCode.setText(model.billingCode);
            billingState.setText(model.billingState);
            shippingAddress1.setText(model.shippingAddLine1);
            shippingAddress2.setText(model.shippingAddLine2);
            shippingCity.setText(model.shippingCity);
            shippingCountry.setText(model.shippingCountry);
            shippingPostalCode.setText(model.shippingCode);
            shippingState.setText(model.shippingState);
            gpsCoordinates.setText(model.gpsCoords);
            notes.setText(model.notes);
            billingEmail.setText(model.billingEmail);

            editor.putString(CUSTOMER_MODEL_STATE,"");
        }
        String jContact = accountState.getString(CONTACT_MODEL_STATE,"");
        if(!jContact.equals(null)&&!jContact.equals("")){
            // A contact saved as null is stored as the text null, which Gson reads back as null;
            // the check covers that case. The name shown is the first name and surname joined by a
            // space.
            ContactCreateModel model = aGson.fromJson(jContact,ContactCreateModel.class);
            if(model!=null){
                primaryContactName.setText(model.name+" "+model.surname);
                primaryContactPhone.setText(model.telephone);
                primaryContactEmail.setText(model.email);
            }

            editor.putString(CONTACT_MODEL_STATE,"");
        }




        String jGroups = accountState.getString(CUSTOMER_GROUPS_STATE,"");
        Type listType = new TypeToken<ArrayList<SubscriberAccountGroup>>(){}.getType();
        // The whole group list is replaced by the draft's deserialized list, which is then shown
        // on the button.
        if(!jGroups.equals(null)&&!jGroups.equals("")){
            selectedGroups =  (List<SubscriberAccountGroup>) aGson.fromJson(jGroups,listType);
            displaySelectedGroups();

            editor.putString(CUSTOMER_GROUPS_STATE,"");
        }

        String jUsers = accountState.getString(CUSTOMER_USERS_STATE,"");
        Type listType2 = new TypeToken<ArrayList<User>>(){}.getType();
        if(!jUsers.equals(null)&&!jUsers.equals("")){
            // The user list is replaced the same way as the group list, and displaySelectedUsers
            // also clears any error on the users button.
            selectedUsers =  (List<User>) aGson.fromJson(jUsers,listType2);
            displaySelectedUsers();

            editor.putString(CUSTOMER_USERS_STATE,"");
        }
        editor.commit();
    }
    /**
     * Uses the same label format as the group picker: names joined with " ," minus the last comma,
     * or the default text when nothing is selected.
     */
    private void displaySelectedGroups(){
        String displayselectedGroups="";
        for(SubscriberAccountGroup selectedGroup:selectedGroups){
            displayselectedGroups+=selectedGroup.name+" ,";
        }
        if(displayselectedGroups.length()>0){
            groupsData.setText(displayselectedGroups.substring(0, displayselectedGroups.length() - 1));
        }else{
            groupsData.setText(getString(R.string.groupsDefaultText));
        }
    }
    @Override
    public void onPause() {

        super.onPause();
        // Every pause saves a draft, including the pause that always comes before destruction, and
        // the next onCreateView restores it.
        saveState();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Puts mode 2 on the host activity's intent as the fragment is destroyed.
        getActivity().getIntent().putExtra("mode", 2);
    }

}
