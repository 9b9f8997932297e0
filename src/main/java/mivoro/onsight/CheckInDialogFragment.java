/*
 * Shows a dialog that records a customer check-in at the device's current GPS position; it closes
 * only through its own buttons. The account comes either from the static currentAccount preset,
 * which hides the picker, or from a searchable customer list. A choice from the list is accepted
 * only when its haversine distance is below its subscriber's maximum. Pressing check in saves a
 * CustomerCheckIn on a background thread, uploads it when online and queues it otherwise, skipping
 * both for the demo subscriber. The UI thread then stores it as the last check-in and notifies the
 * target fragment through CheckInListener. initializeViews relies on the views that onCreateDialog
 * binds, so it runs later, from onActivityCreated.
 */
package mivoro.onsight;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.CustomerCheckIn;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.SyncRecordType;
import mivoro.onsight.models.WebApiCallResult;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DeviceConnectivityHelper;
import mivoro.onsight.services.GPSTracker;
import mivoro.onsight.services.WebApiSynchronizationService;

import org.joda.time.DateTime;

/**
 * Keeps the selected account, the last GPS fix and the bound views in fields, so the click
 * handlers, the picker and the distance check all read the same state.
 */
public class CheckInDialogFragment extends DialogFragment {
    /**
     * Static, so it is shared across instances and can be set before the dialog is shown. When
     * non-null it fixes the account and hides the picker button. It is cleared after a check-in,
     * on cancel when the target is a listener, and in onDestroyView.
     */
    protected static SubscriberAccount currentAccount;
    private ProgressDialog saveDialog;
    private Button checkInButton;
    private Dialog customerSelectDialog;
    /**
     * Becomes true once the picker dialog has been built. Later taps reopen that same dialog, so
     * its search text and filter persist.
     */
    private boolean customerSelectDialogContentViewSet = false;
    /**
     * The account chosen in the picker, or loaded from the ACCOUNT_UNIQUE_ID argument. It is used
     * whenever currentAccount is null.
     */
    private SubscriberAccount selectedAccount;
    private Button accountListButton;
    private DateTime checkInDateTime;
    private TextView checkInCurrentLocationTextView;
    private TextView checkInCurrentTimeTextView;
    private TextView checkInDistanceTextView;
    private TextView checkInWarningTextView;
    private TextView selectedSubscriberIndicator;

    /**
     * Holds "latitude,longitude" from the tracker, or an empty string when no fix is available.
     */
    private String currentLocation;

    private EditText customerSelectSearch;
    /**
     * Updated as a side effect of each getCurrentLocationDetails call, and used as the origin in
     * distance().
     */
    private double latitude;
    private double longitude;

    /**
     * Writes into the device preferences file, overwriting any earlier pair. apply() commits in
     * memory at once and writes to disk asynchronously.
     */
    private void saveLastCheckIn(String checkInUniqueId, String accountName) {
        SharedPreferences settings = getActivity().getSharedPreferences(Variables.DEVICE_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(Variables.CHECK_IN_UNIQUE_KEY, checkInUniqueId);
        editor.putString(Variables.CHECK_IN_CUSTOMER_KEY, accountName);
        editor.apply();
    }

    /**
     * Implemented by the target fragment. Completion receives the new check-in's unique id and the
     * account name; cancel receives nothing.
     */
    public interface CheckInListener {
        void onCheckInComplete(String checkInUniqueId, String customerName);

        void onCheckCancelled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View mainView = inflater.inflate(R.layout.checkin_dialog, null);
        dialog.setContentView(mainView);

        // Back presses and outside touches are ignored, so only the check-in and cancel buttons
        // close the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        checkInCurrentLocationTextView = (TextView) mainView.findViewById(R.id.checkInCurrentLocation);
        checkInCurrentTimeTextView = (TextView) mainView.findViewById(R.id.checkInCurrentTime);
        checkInDistanceTextView = (TextView) mainView.findViewById(R.id.checkInDistance);
        checkInWarningTextView = (TextView) mainView.findViewById(R.id.checkInWarning);

        // select customer list button
        accountListButton = (Button) mainView.findViewById(R.id.checkInToButton);

        // select customer text view
        selectedSubscriberIndicator = (TextView) mainView.findViewById(R.id.checkInCustomerName);
        // A preset account replaces the picker: its name is shown and the list button is removed
        // from the layout.
        if (currentAccount != null) {
            selectedSubscriberIndicator.setText(currentAccount.name);
            selectedSubscriberIndicator.setEnabled(true);
            selectedSubscriberIndicator.setVisibility(View.VISIBLE);
            // hide customer list button
            accountListButton.setVisibility(View.GONE);
        }

        // Created once here and reused for both the saving and the uploading messages.
        saveDialog = new ProgressDialog(getActivity());

        // Only layouts that contain the marker view get the window stretched to match the parent
        // in both width and height.
        if (mainView.findViewById(R.id.resizeMarker) != null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(params); //This makes the dialog take up the full width
        }

        checkInButton = (Button) mainView.findViewById(R.id.checkInButton);
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so that a second tap cannot start another save thread while the
                // first is running.
                checkInButton.setEnabled(false);
                saveDialog.setMessage(getString(R.string.saving_checkin));
                saveDialog.setIndeterminate(true);
                saveDialog.show();
                final Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A single timestamp, formatted with the configured record format, fills
                        // all four date fields of the check-in and the sync queue entry.
                        String checkInDate = (new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat)).format(new Date());
                        final String checkInUniqueId = String.valueOf(UUID.randomUUID());
                        final CustomerCheckIn checkIn;
                        // The preset account wins over the picker choice. The same precedence is
                        // repeated on the UI thread below when naming the account.
                        if (currentAccount != null) {
                            checkIn = new CustomerCheckIn(AppSession.getInstance().subscriberId, currentAccount.objectId, currentAccount.uniqueId, AppSession.getInstance().userId, checkInUniqueId, currentLocation, checkInDate, checkInDate, checkInDate, checkInDate);
                        } else {
                            checkIn = new CustomerCheckIn(AppSession.getInstance().subscriberId, selectedAccount.objectId, selectedAccount.uniqueId, AppSession.getInstance().userId, checkInUniqueId, currentLocation, checkInDate, checkInDate, checkInDate, checkInDate);
                        }
                        // The value returned by the repository identifies the stored check-in and
                        // is passed both to the upload and to the sync queue.
                        long result = OnSightDbRepository.getInstance().insertOrUpdateCustomerCheckIn(checkIn);
                        // For the demo subscriber the check-in is only stored locally: no upload,
                        // no queue entry, and the progress dialog is dismissed by the final UI
                        // step.
                        if (AppSession.getInstance().subscriberId != AppConfiguration.DemoSubscriberId) {
                            boolean checkInPushed = false;
                            if (DeviceConnectivityHelper.getInstance().isInternetOn()) {
                                // Dialog text must change on the UI thread, so the message update
                                // is posted while the upload continues on this thread.
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        saveDialog.setMessage(getString(R.string.uploading_checkin));
                                    }
                                });
                                WebApiCallResult apiCallResult = WebApiSynchronizationService.getInstance().publishNewCheckIn(result);
                                // A call counts as pushed only when a session status came back and
                                // the result reports success. Any other outcome leaves
                                // checkInPushed false.
                                if (apiCallResult.SessionStatus != null) {
                                    checkInPushed = apiCallResult.isSuccess();
                                }
                            }
                            // Offline devices and failed uploads both end up here, so the check-in
                            // is recorded in the sync queue as a CustomerCheckIn record.
                            if (!checkInPushed) {
                                OnSightDbRepository.getInstance().insertOrUpdateSyncQueue(result, "New", 0, SyncRecordType.CustomerCheckIn.getValue(), checkInDate, checkInDate);
                            }
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    saveDialog.dismiss();
                                }
                            });
                        }
                        final CustomerCheckIn ci = checkIn;
                        // Preferences, the listener callback, the target's views and the toast are
                        // all handled on the UI thread once saving has finished.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (currentAccount != null) {
                                    saveLastCheckIn(ci.uniqueId, currentAccount.name);
                                    if (getTargetFragment() instanceof CheckInListener) {
                                        ((CheckInListener) getTargetFragment()).onCheckInComplete(ci.uniqueId, currentAccount.name);
                                    }
                                } else {
                                    saveLastCheckIn(ci.uniqueId, selectedAccount.name);
                                    if (getTargetFragment() instanceof CheckInListener) {
                                        ((CheckInListener) getTargetFragment()).onCheckInComplete(ci.uniqueId, selectedAccount.name);
                                    }
                                }
                                // When the target is the forms list, its check-in button is
                                // relabelled with the check-out text.
                                if (getTargetFragment() instanceof FormsListFragment) {
                                    Button checkInButton = (Button) ((FormsListFragment) getTargetFragment()).getView().findViewById(R.id.checkInButtonForms);
                                    checkInButton.setText(getText(R.string.checkOutButtonText));

                                }
                                saveDialog.dismiss();
                                // The progress dialog is dismissed before the fragment itself, so
                                // it does not outlive the dialog that owns it.
                                dismiss();
                                Toast.makeText(getActivity(), getString(R.string.checkInSuccessful), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });

                t.start();
                checkInButton.setEnabled(false);
                // Clears the preset right after the save thread starts, so the next dialog opens
                // without it.
                currentAccount = null;

            }
        });

        Button cancelButton = (Button) mainView.findViewById(R.id.cancelCheckInButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preset is cleared only when the target fragment implements the listener. The
                // dialog is dismissed in either case.
                if (getTargetFragment() instanceof CheckInListener) {
                    ((CheckInListener) getTargetFragment()).onCheckCancelled();
                    currentAccount = null;
                }
                dismiss();
            }
        });

        // The picker is built lazily on the first tap; later taps reuse the dialog built then.
        accountListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!customerSelectDialogContentViewSet) {
                    showCustomerSelectDialog(view.getContext());

                } else {
                    customerSelectDialog.show();
                }
            }
        });
        return dialog;
    }

    /**
     * Builds and shows the picker, loading the user's accessible customers on the calling thread
     * into a filterable adapter. A tap sets selectedAccount and shows its name. It then enables or
     * blocks check-in by distance, and closes the picker.
     */
    public void showCustomerSelectDialog(Context context) {
        // dialog related details
        customerSelectDialog = new Dialog(context, R.style.CustomDialog);
        LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
        View mainView = inflater.inflate(R.layout.accounts_selector_dialog, null);
        customerSelectDialog.setContentView(mainView);
        customerSelectDialog.setCancelable(true);
        customerSelectDialog.setCanceledOnTouchOutside(true);

        customerSelectDialog.show();
        // Set right after the first show, so the account button never builds this dialog a second
        // time.
        customerSelectDialogContentViewSet = true;

        customerSelectSearch = (EditText) mainView.findViewById(R.id.searchEditTextView);

        ImageButton createCustomerButton = (ImageButton) customerSelectDialog.findViewById(R.id.createCustomer);

        // The create-customer button in the shared selector layout is hidden, so only existing
        // accounts can be picked.
        createCustomerButton.setVisibility(View.GONE);

        List<SubscriberAccount> accountList = OnSightDbRepository.getInstance().getCustomersAccessibleToUser(AppSession.getInstance().getCurrentUser());

        final ListView accountListView = (ListView) customerSelectDialog.findViewById(R.id.accountSelectListView);

        final AccountsSelectorViewAdapter accountSelect = new AccountsSelectorViewAdapter(context, accountList);
        accountListView.setAdapter(accountSelect);

        customerSelectSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters the adapter by the text as it stands after each change.
                accountSelect.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Reads the item through the list view, so a position in the filtered list maps to
                // the account actually shown.
                selectedAccount = (SubscriberAccount) accountListView.getItemAtPosition(position);
                selectedSubscriberIndicator.setText(selectedAccount.getName());

                if (selectedSubscriberIndicator.getVisibility() != View.VISIBLE) {
                    selectedSubscriberIndicator.setVisibility(View.VISIBLE);
                }

                if (selectedAccount != null) {
                    // Distance is in metres from the current fix. For example, 150 m against a
                    // maximum of 100 disables the button, dims it to half opacity and shows
                    // "Distance from the customer: 150m".
                    double distance = distance(selectedAccount.getLatitude(), selectedAccount.getLongitude());
                    if (distance < selectedAccount.getSubscriber().maxCheckInDistance) {
                        checkInButton.setEnabled(true);
                        checkInButton.setAlpha(1f);

                        checkInWarningTextView.setVisibility(View.GONE);
                    } else {
                        checkInButton.setEnabled(false);
                        checkInWarningTextView.setText("Distance between customer and rep exceeds the maximum specified distance allowed for checking in.\n" +
                                "Distance from the customer: " + Math.round(distance) + "m\n" +
                                "Maximum allowed check-in distance: " + selectedAccount.getSubscriber().maxCheckInDistance + "m");
                        checkInWarningTextView.setTextColor(Color.RED);

                        checkInWarningTextView.setVisibility(View.VISIBLE);
                        checkInButton.setAlpha(0.5f);
                    }

                    // A latitude plus longitude sum of zero, as for an account stored at 0,0,
                    // enables check-in whatever the distance and hides the warning.
                    if (selectedAccount.getLatitude() + selectedAccount.getLongitude() == 0) {
                        checkInButton.setEnabled(true);
                        checkInButton.setAlpha(1f);

                        checkInWarningTextView.setVisibility(View.GONE);
                    }
                }

                customerSelectDialog.dismiss();
            }
        });
    }

    /**
     * Runs after onCreateDialog, so the views that initializeViews touches are already bound. Any
     * account passed in the arguments is loaded afterwards.
     */
    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        initializeViews();
        String accountUniqueId = null;
        Bundle args = getArguments();
        if (args != null && args.containsKey("ACCOUNT_UNIQUE_ID")) {
            accountUniqueId = args.getString("ACCOUNT_UNIQUE_ID");
        }
        // A missing argument becomes an empty string, so the thread below has a single comparison
        // to make.
        final String finalAccountUniqueId = accountUniqueId != null ? accountUniqueId : "";
        final Thread loadAccountThread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (!finalAccountUniqueId.equals("")) {
                    selectedAccount = OnSightDbRepository.getInstance().getCustomerByUniqueId(finalAccountUniqueId);
                }
                List<SubscriberAccount> accountList = OnSightDbRepository.getInstance().getCustomersAccessibleToUser(AppSession.getInstance().getCurrentUser());
                accountList = new ArrayList<SubscriberAccount>(accountList);
                accountList.add(0, new SubscriberAccount(getString(R.string.noCustomerSelectedText), 0));
            }
        });
        // run() is called rather than start(), so the lookup executes synchronously on the current
        // thread before the checks below.
        loadAccountThread.run();

        // A preset account with a known location enables check-in at once, because the picker and
        // its distance check are skipped for it.
        if (currentAccount != null && !currentLocation.equals("")) {
            checkInButton.setEnabled(true);
            checkInButton.setAlpha(1f);
        }
    }

    /**
     * Resets the button and warning state and shows the current time as day, full month name, year
     * and 24-hour time. It reads the GPS fix, and the picker button is available only when a fix
     * exists. It also applies the distance rule to any account already selected.
     */
    private void initializeViews() {
        checkInDateTime = DateTime.now();
        checkInWarningTextView.setVisibility(View.INVISIBLE);
        checkInDistanceTextView.setText(getString(R.string.checkInDefaultPrompt));
        checkInDistanceTextView.setVisibility(View.INVISIBLE);

        checkInButton.setEnabled(false);
        checkInButton.setAlpha(0.5f);

        checkInCurrentTimeTextView.setText(checkInDateTime.toString("dd MMMM yyyy HH:mm:ss"));

        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Bundle bundle = new Bundle();
        // Two extra commands are sent to the GPS provider before the fix is read.
        locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", bundle);
        locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", bundle);

        currentLocation = getCurrentLocationDetails();
        // An empty string means the tracker cannot give a location. The picker button is disabled
        // and greyed, and the error appears both as a toast and in the warning view.
        if (currentLocation.equals("")) {
            Toast.makeText(getActivity(), getString(R.string.GPSCheckInError), Toast.LENGTH_LONG).show();
            accountListButton.setEnabled(false);
            accountListButton.setBackgroundResource(R.drawable.grey_rounded_button);
            checkInWarningTextView.setVisibility(View.VISIBLE);
            checkInWarningTextView.setText(getString(R.string.GPSCheckInError));
        } else {
            checkInCurrentLocationTextView.setText(currentLocation);
            accountListButton.setEnabled(true);
            accountListButton.setBackgroundResource(R.drawable.green_rounded_button);
        }

        // Applies the same distance rule as the picker, so an account that is already selected
        // gets the same enable or block result.
        if (selectedAccount != null) {
            double distance = distance(selectedAccount.getLatitude(), selectedAccount.getLongitude());
            if (distance < selectedAccount.getSubscriber().maxCheckInDistance) {
                checkInButton.setEnabled(true);

                checkInWarningTextView.setVisibility(View.GONE);
            } else {
                checkInButton.setEnabled(false);
                checkInWarningTextView.setText("Distance between customer and rep exceeds the maximum specified distance allowed for checking in.\n" +
                        "Distance from the customer: " + Math.round(distance) + "m\n" +
                        "Maximum allowed check-in distance: " + selectedAccount.getSubscriber().maxCheckInDistance + "m");
                checkInWarningTextView.setTextColor(Color.RED);

                checkInWarningTextView.setVisibility(View.VISIBLE);
                checkInButton.setAlpha(0.1f);
            }

            // Applies the same zero-sum coordinate rule as the picker, overriding the distance
            // result above.
            if (selectedAccount.getLatitude() + selectedAccount.getLongitude() == 0) {
                checkInButton.setEnabled(true);

                checkInWarningTextView.setVisibility(View.GONE);
            }
        }

        final Thread locationRefreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
            }
        });

        locationRefreshThread.run();
    }

    /**
     * Haversine distance in metres from the current fix to the given point, refreshing latitude
     * and longitude first through getCurrentLocationDetails. For example, a latitude difference of
     * 0.001 degrees gives c of about 1.745e-5 rad, so 6371 km times c is about 0.111 km, or 111 m.
     */
    public double distance(double lat2, double lon2) {
        if (!getCurrentLocationDetails().equals("")) {
            double earthRadius = 6371; //kilometers
            double dLat = Math.toRadians(lat2 - latitude);
            double dLon = Math.toRadians(lon2 - longitude);
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                    Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(lat2)) *
                            Math.sin(dLon / 2) * Math.sin(dLon / 2);
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            double d = earthRadius * c;

            // Converts kilometres to metres, the unit that maxCheckInDistance is compared against
            // and shown in.
            d *= 1000;
            // Squaring and taking the root returns the magnitude of d, which the formula already
            // makes non-negative.
            return Math.sqrt(Math.pow(d, 2));
        } else {
            // Returned when no fix is available, in place of a distance.
            return -1;
        }
    }

    /**
     * Reads the tracker only when it reports that a location can be obtained, storing both
     * coordinates in the fields. For example, 51.5 and -0.12 become "51.5,-0.12".
     */
    private String getCurrentLocationDetails() {
        if (GPSTracker.getInstance().canGetLocation()) {
            latitude = GPSTracker.getInstance().getLatitude();
            longitude = GPSTracker.getInstance().getLongitude();

            return String.valueOf(latitude) + "," + String.valueOf(longitude);
        }
        return "";
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the static preset when the view goes away, so a later dialog does not inherit the
        // account.
        currentAccount = null;
    }
}
