package mivoro.onsight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.CustomerCheckIn;
import mivoro.onsight.models.GridCustomHead;
import mivoro.onsight.models.SubscriberForm;
import mivoro.onsight.models.SubscriberFormResponse;
import mivoro.onsight.models.SyncRecordType;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DeviceConnectivityHelper;
import mivoro.onsight.services.GPSTracker;
import mivoro.onsight.services.WebApiSynchronizationService;

/**
 * Shows the user's forms grid, the recent completed responses grid and the check-in/check-out
 * button. The host activity must implement both listener interfaces below.
 */
public class FormsListFragment extends Fragment
{
    ExpandableHeightGridView grid;
    ExpandableHeightGridView formResponsesGrid;
    FormsListViewAdapter formsListViewAdapter;
    FormResponsesListViewAdapter formResponsesListViewAdapter;
    Context context;
    // static list of the user's forms, accessible from other classes
    public static List<SubscriberForm> subscriberForms;
    // List used to hold form responses
    public static List<SubscriberFormResponse> subscriberCompletedForms;
    OnFormSelectedListener mCallback;
    OnSubscriberFormResponseSelectedListener mFormResponseCallback;
    View rootView;
    private Button checkInButton;
    private ProgressDialog saveDialog;
    private DialogFragment checkInDialog;

    // Required onCreate override (sets up context):
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Setup context:
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    // Called for user interface creation:
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reference to easily inflatable form list item rootView layout:
        rootView = inflater.inflate(R.layout.forms_list_fragment, container, false);

        // Setup list views of forms and form responses:
        updateDetailView();

        // Check in
        checkInButton = (Button) rootView.findViewById(R.id.checkInButtonForms);

        // Get stored shared preference values
        SharedPreferences prefs = getActivity().getSharedPreferences(Variables.DEVICE_FILENAME, Context.MODE_PRIVATE);
        // A stored customer name means a check-in is open, so the button offers check-out.
        String customer = prefs.getString(Variables.CHECK_IN_CUSTOMER_KEY, "");

        // Set check-in button state
        if (!customer.equals("")) {
            checkInButton.setText(getText(R.string.checkOutButtonText));
        } else {
            checkInButton.setText(getText(R.string.checkInButtonText));
        }

        // Set click event to check-in button
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                initiateCheckIn();
            }
        });
        return rootView;
    }

    // Initiates the check-in process
    public void initiateCheckIn()
    {
        // Get stored shared preference values
        SharedPreferences prefs = getActivity().getSharedPreferences(Variables.DEVICE_FILENAME, Context.MODE_PRIVATE);
        // The unique id decides between check-in and check-out, while the button label uses the
        // customer name. Check-out clears both together.
        String lastCheckInUniqueId = prefs.getString(Variables.CHECK_IN_UNIQUE_KEY, "");

        // Check if already checked in:
        if (lastCheckInUniqueId.equals(""))
        { // Show selection dialog
            showCheckinDialog();
        }
        else
        { // Already checked in - show message box
            checkOutCustomer(prefs);
        }
    }

    // Checks out the already checked-in customer
    public void checkOutCustomer(SharedPreferences prefs)
    {
        final String customerName = prefs.getString(Variables.CHECK_IN_CUSTOMER_KEY, "");
        // The stored customer name is filled into the confirmation message.
        String message = String.format(getString(R.string.checkedInToCustomerMessage), customerName);

        final String lastCheckInUniqueId = prefs.getString(Variables.CHECK_IN_UNIQUE_KEY, "");

        // Ask user if they would like to check out
        new AlertDialog.Builder(getActivity())
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.checkOutButtonText), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt)
                {
                    final String currentLocation = getCurrentLocationDetails();

                    // Check-out is refused without a location. getCurrentLocationDetails returns
                    // "" when none is available.
                    if (currentLocation.equals(""))
                    {
                        Toast.makeText(getActivity(), getString(R.string.GPSCheckInError), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Show progress dialog:
                        saveDialog = new ProgressDialog(getActivity());
                        saveDialog.setMessage(getString(R.string.saving_checkin));
                        saveDialog.setIndeterminate(true);
                        saveDialog.show();

                        // Save check out (in thread)
                        final Activity activity = getActivity();
                        Thread thread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                /** save in DB regardless **/
                                SimpleDateFormat dateFormat = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);
                                String timeStamp = dateFormat.format(new Date());

                                // Get by unique id:
                                CustomerCheckIn checkInToUpdate = OnSightDbRepository.getInstance().getCustomerCheckInByUniqueId(lastCheckInUniqueId);

                                // Add check out time and location:
                                checkInToUpdate.checkOutDate = timeStamp;
                                checkInToUpdate.checkOutLocation = currentLocation;

                                // Update the check-in:
                                long customerCheckInId = OnSightDbRepository.getInstance().insertOrUpdateCustomerCheckIn(checkInToUpdate);

                                // DEMO ACCESS CHECK:
                                if (AppSession.getInstance().subscriberId != AppConfiguration.DemoSubscriberId)
                                {
                                    boolean uploadSuccess = false;

                                    // Attempt check out upload (if it fails the check-in is queued):
                                    if (DeviceConnectivityHelper.getInstance().isInternetOn())
                                    {
                                        // Set dialog message to uploading
                                        activity.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                saveDialog.setMessage(activity.getString(R.string.uploading_checkin));
                                            }
                                        });

                                        uploadSuccess = WebApiSynchronizationService.getInstance().publishExistingCheckIn(customerCheckInId).isSuccess();
                                    }

                                    // Add to queue if not updated on web:
                                    if (!uploadSuccess)
                                    {
                                        // Queued as "Update" rather than "New", because the
                                        // check-in record already exists.
                                        OnSightDbRepository.getInstance().insertOrUpdateSyncQueue(customerCheckInId, "Update", 0, SyncRecordType.CustomerCheckIn.getValue(), timeStamp, timeStamp);
                                    }
                                }

                                activity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Clear check in device variables
                                        SharedPreferences checkInLocalPreference = activity.getSharedPreferences(Variables.DEVICE_FILENAME, Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = checkInLocalPreference.edit();
                                        editor.putString(Variables.CHECK_IN_UNIQUE_KEY, "");
                                        editor.putString(Variables.CHECK_IN_CUSTOMER_KEY, "");
                                        editor.apply();

                                        // Show 'check in' instead of Check Out text

                                        checkInButton.setText(activity.getString(R.string.checkInButtonText));

                                        // Dismiss progress dialog
                                        if (!activity.isDestroyed())
                                            saveDialog.dismiss();
                                    }
                                });
                            }
                        });
                        thread.start();
                    }
                }
            })
            .setNegativeButton(getString(R.string.checkOutCancelButtonText), null)
            .show();
    }

    // Returns a formatted string representation of the current gps location
    private String getCurrentLocationDetails()
    {
        // Produces "latitude,longitude" from String.valueOf. For example, -33.9 and 18.4 give
        // "-33.9,18.4".
        if (GPSTracker.getInstance().canGetLocation())
        {
            double latitude = GPSTracker.getInstance().getLatitude();
            double longitude = GPSTracker.getInstance().getLongitude();
            String latLongString = String.valueOf(latitude) + "," + String.valueOf(longitude);
            return latLongString;
        }
        return "";
    }

    // Shows the check in dialog
    public void showCheckinDialog()
    {
        // A new dialog is made every time. The target fragment lets the dialog report back to this
        // fragment.
        checkInDialog = null;
        checkInDialog = new CheckInDialogFragment();
        checkInDialog.setTargetFragment(FormsListFragment.this, 0);
        checkInDialog.show(getFragmentManager(), "CHECK-IN");
    }

    // Initializes the list view View:
    public void updateDetailView()
    {
        // Setup the forms list view:
        // Retrieve list of subscriber forms, length attached to main activity, list sorted:
        subscriberForms = OnSightDbRepository.getInstance().getFormsByUser(AppSession.getInstance().getCurrentUser());

        // Set max height of form list:
        (((FormsListActivity)context)).setListLength(subscriberForms.size());

        // Sort forms list:
        Collections.sort(subscriberForms);

        // Add forms list to the ListView using the custom adapter:
        formsListViewAdapter = new FormsListViewAdapter(this.getActivity(), subscriberForms);
        grid = (ExpandableHeightGridView) rootView.findViewById(R.id.formsGridView);

        // Attach adapter to grid:
        grid.setAdapter(formsListViewAdapter);

        // Expand the grid to full height if the layout contains a scroll view:
        if (rootView.findViewById(R.id.contained_scroll_view) != null)
        {
            // Phone screen is bigger: exapand list to full height:
            grid.setExpanded(true);
        }

        // Set item click handler:
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
            {
                SubscriberForm subscriberForm = formsListViewAdapter.formsList.get(position);
                // Hands the chosen form to the host activity through the interface checked in
                // onAttach.
                mCallback.onFormSelected(subscriberForm);
            }
        });

        // Get the user's recent form responses:
        subscriberCompletedForms = OnSightDbRepository.getInstance().getRecentFormResponsesByUser(AppSession.getInstance().getCurrentUser());

        // Add form responses list to the grid using the custom adapter:
        formResponsesListViewAdapter = new FormResponsesListViewAdapter(this, this.getActivity(), subscriberCompletedForms);
        formResponsesGrid = (ExpandableHeightGridView) rootView.findViewById(R.id.completedFormsGridView);

        // Assign dynamic adapter to form responses list view:
        formResponsesGrid.setAdapter(formResponsesListViewAdapter);

        // Set item click handler:
        formResponsesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
            {
                SubscriberFormResponse formResponse = formResponsesListViewAdapter.formResponsesList.get(position);
                mFormResponseCallback.OnFormResponseSelectedListener(formResponse);
            }
        });

        // Expand the grid to full height if the layout contains a scroll view:
        if (rootView.findViewById(R.id.contained_scroll_view) != null)
        {
            // Phone screen is bigger: exapand list to full height:
            formResponsesGrid.setExpanded(true);
        }
    }

    // Passes an updated form response to the completed forms adapter:
    public void updateFormResponseIfRequired(SubscriberFormResponse formResponse)
    {
        // Null until updateDetailView has run.
        if (formResponsesListViewAdapter != null)
        {
            formResponsesListViewAdapter.updateFormResponseIfRequired(formResponse);
        }
    }

    /**
     * The host activity performs the actual resubmission.
     */
    public void resubmitFormResponse(SubscriberFormResponse formResponse)
    {
        this.mFormResponseCallback.OnFormResponseResubmitListener(formResponse);
    }

    // Container activity must implement this interface for selection
    public interface OnFormSelectedListener
    {
        public void onFormSelected(SubscriberForm form);
    }

    // Container activity must implement this interface for selection
    public interface OnSubscriberFormResponseSelectedListener
    {
        void OnFormResponseSelectedListener(SubscriberFormResponse formResponse);
        void OnFormResponseResubmitListener(SubscriberFormResponse formResponse);
    }

    // On attach initialize parent event listener structure:
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented the callback interfaces. If not, it throws an exception
        try
        {
            // Both casts are made on the same activity. A failure is rethrown with a message
            // naming both required interfaces.
            mCallback = (OnFormSelectedListener) activity;
            mFormResponseCallback = (OnSubscriberFormResponseSelectedListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnFormSelectedListener and OnSubscriberFormResponseSelectedListener");
        }
    }

    // Returns the position of an item in the forms list adapter according to ID, or -1 if not found:
    private int getItemPositionById(long id, FormsListViewAdapter adapter){
        int i;
        for(i=0; i<adapter.getCount(); i++){
            if(adapter.getItemId(i) == id){
                return i;
            }
        }
        return -1;
    }

    // Returns a list of blocks each showing the letter followed by the number of forms starting with this letter
    public List<GridCustomHead> getAdapterList(List<SubscriberForm> forms)
    {
        Iterator<SubscriberForm> iter = forms.iterator();
        List<GridCustomHead> blockList = new ArrayList<>();
        int position = 0;

        if (iter.hasNext()) // initialize first value of forms array:
        {
            SubscriberForm tmpForm = iter.next();

            // Get first character of form name:
            String itemName = tmpForm.getName();
            Character initialChar = 'a'; // default when the first form has no name

            // Initialize first head:
            GridCustomHead currentSection = new GridCustomHead();

            // An empty first name adds no section. In that case nothing is added before the loop.
            if (itemName.length() > 0) // shouldn't have a form with no name... but just a little extra safety:
            {
                // Retrieve character value for char iterator:
                initialChar = Character.valueOf(itemName.charAt(0));
                initialChar = Character.toUpperCase(initialChar);

                // Initialize head values:
                currentSection.headerChar = initialChar;
                currentSection.sectionCount = 1;
                blockList.add(currentSection);
            }

            // Iterate thru list initially constructed here: (start with 2nd index: first index already processed)
            while (iter.hasNext())
            {
                // Get next form in list:
                tmpForm = iter.next();
                itemName = tmpForm.getName();

                // Convert current string character to uppercase:
                Character currentChar = Character.valueOf(itemName.charAt(0));
                currentChar = Character.toUpperCase(currentChar);

                // Compare to previous char:
                if (initialChar.compareTo(currentChar) < 0) // then new section has to be added
                {
                    // Initialize a new current section:
                    currentSection = new GridCustomHead();
                    currentSection.headerChar = currentChar;
                    currentSection.sectionCount = 1;
                    // position always holds the index of the last added section, which
                    // blockList.get(position) relies on.
                    position ++; // index of the section just added
                    blockList.add(currentSection);

                    // Set initial char for next iteration comparison:
                    initialChar = currentChar;
                }
                else if (initialChar.compareTo(currentChar) == 0) // same section: only the count changes
                {
                    // Just increase count for current section in array:
                    currentSection = blockList.get(position);
                    int currentCount = currentSection.sectionCount;
                    currentCount++;
                    currentSection.sectionCount = currentCount;
                }
            }
        }

        return blockList;
    }
}
