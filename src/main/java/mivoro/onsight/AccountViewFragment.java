/*
 * Shows one customer account's details, taken from the host AccountActivity, and runs the check-in
 * and check-out flow for that account. onCreateView inflates the layout, and updateData then fills
 * every section and wires the check-in button. The button's text and enabled state come from
 * getCheckInButtonText, which compares the device's GPS distance to the account with the
 * subscriber's maximum check-in distance. Device SharedPreferences hold a single open check-in as
 * a unique id plus a customer name. initiateCheckIn closes that check-in on a background thread,
 * saves it and either publishes or queues it, clears the keys, and then opens
 * CheckInDialogFragment, which reports back through the CheckInListener methods.
 */
package mivoro.onsight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.CustomerCheckIn;
import mivoro.onsight.models.Subscriber;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.SubscriberAccountGroup;
import mivoro.onsight.models.SyncRecordType;
import mivoro.onsight.models.TaxType;
import mivoro.onsight.models.User;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppFeatures;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DeviceConnectivityHelper;
import mivoro.onsight.services.GPSTracker;
import mivoro.onsight.services.WebApiSynchronizationService;

public class AccountViewFragment extends Fragment implements CheckInDialogFragment.CheckInListener {

	AccountCustomFieldAdapter customFieldListAdapter;
	ListView customFieldsListView;
	ListView contactsListView;
	SubscriberAccount currentAccount;
	Subscriber currentSubscriber;
	AccountUserAdapter listAdapter;
	Context context;
	Button editButton;
	Button orderHistory;
	LinearLayout generalData, billingData, shippingData;
	ImageView customerImage;
	View rootView;

	/**
	 * Keys for the account-create draft stored in the ACCOUNT_CREATE_STATE preferences file;
	 * clearSharedPrefs blanks all four each time this view is built.
	 */
	private final String CUSTOMER_GROUPS_STATE = "CustomerGroupsState";
	private final String CUSTOMER_USERS_STATE = "CustomerUsersState";
	private final String CUSTOMER_MODEL_STATE = "CustomerModelState";
	private final String CONTACT_MODEL_STATE = "ContactModelState";
	private final String ACCOUNT_CREATE_STATE = "AccountCreateState";

	private SharedPreferences accountState;
	private SharedPreferences.Editor editor;
	/**
	 * Static, so every instance shares the button most recently found by updateData; the dialog
	 * callbacks and the save thread's UI step update it through this field.
	 */
	public static Button checkInButton;

	CheckInDialogFragment checkInDialog;
	/**
	 * Last GPS fix, written as a side effect of getCurrentLocationDetails and read by distance
	 * right after that call.
	 */
	double latitude;
	double longitude;
	private ProgressDialog saveDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = getActivity();
		super.onCreate(savedInstanceState);

		// When the host was opened from a document, it forwards straight to DocumentCreateActivity
		// with the account id and finishes; the rest of onCreate still runs.
		Boolean fromDocuments = getActivity().getIntent().getBooleanExtra("isFromDocument", false);

		if(fromDocuments){
			Intent intent = new Intent(context, DocumentCreateActivity.class);
			AccountActivity accActivity = (AccountActivity) getActivity();

			currentAccount = accActivity.currentAccount;
			intent.putExtra("accountId", currentAccount.uniqueId);
			startActivity(intent);
			getActivity().finish();
		}

		// Sends the GPS provider its extra-data and time commands so that a fix is more likely to
		// be ready when check-in asks for a location.
		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		Bundle bundle = new Bundle();
		locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER,
				"force_xtra_injection", bundle);
		locationManager.sendExtraCommand(LocationManager.GPS_PROVIDER,
				"force_time_injection", bundle);
	}

	@Override
	public void onCheckInComplete(String uniqueId, String customerName) {
		// The dialog reports a completed check-in, so the button now offers check-out without
		// rereading preferences.
		checkInButton.setText(getString(R.string.checkOutButtonText));
	}

	@Override
	public void onCheckCancelled() {
		// A cancelled dialog leaves the stored check-in state unchanged, so the text and enabled
		// state are recomputed from it.
		checkInButton.setText(getCheckInButtonText());
	}

	public void showAccountCheckInDialog() {
		checkInDialog = null;
		checkInDialog = new CheckInDialogFragment();
		Bundle bundle = new Bundle();

		// The account goes to the dialog through its static field, while only the unique id goes
		// in the arguments; the target fragment routes the listener callbacks back here.
		CheckInDialogFragment.currentAccount = currentAccount;
		bundle.putString("ACCOUNT_UNIQUE_ID", currentAccount.uniqueId);
		checkInDialog.setTargetFragment(this, 0);
		checkInDialog.setArguments(bundle);
		checkInDialog.show(getFragmentManager(), "CHECK-IN");
	}

	/**
	 * Returns "lat,lon", for example "12.5,-3.25", or an empty string when GPSTracker has no
	 * location; callers treat the empty string as "no fix".
	 */
	private String getCurrentLocationDetails() {
		String details = "";
		boolean found = GPSTracker.getInstance().canGetLocation();

		if (found) {
			latitude = GPSTracker.getInstance().getLatitude();
			longitude = GPSTracker.getInstance().getLongitude();
			details = String.valueOf(latitude) + "," + String.valueOf(longitude);
		}

		return details;
	}
	public String getCheckInButtonText(){
		// Matches the open check-in by customer name only, not by unique id.
		SharedPreferences device_session = getActivity().getSharedPreferences(Variables.DEVICE_FILENAME, Context.MODE_PRIVATE);
		String lastCheckedInCustomer = device_session.getString(Variables.CHECK_IN_CUSTOMER_KEY,"");
		// With maxCheckInDistance 200, a distance of 150 m enables the button and 350 m dims it to
		// alpha 0.1. A missing fix returns -1, which falls below any positive maximum, so the
		// button stays enabled.
		if(distance(currentAccount.getLatitude(), currentAccount.getLongitude()) < currentAccount.getSubscriber().maxCheckInDistance){
			checkInButton.setEnabled(true);
			checkInButton.setAlpha(1);
		}else{
			checkInButton.setEnabled(false);
			checkInButton.setAlpha(0.1f);
		}

		//If gps coordinates are cleared out
		if(currentAccount.getLatitude() + currentAccount.getLongitude() == 0){
			// Runs after the distance test, so it overrides a disabled state for accounts with no
			// stored coordinates.
			checkInButton.setEnabled(true);
			checkInButton.setAlpha(1);
		}

		//If account sign in is same as the current account.

		String currentButtonText = getString(R.string.checkInButtonText);

		if(lastCheckedInCustomer.equals(currentAccount.name)){
			currentButtonText =  getString(R.string.checkOutButtonText);
		}

		return currentButtonText;
	}
	/**
	 * With no open check-in it goes straight to the dialog; otherwise it asks to check out first,
	 * and it also shows the check-in dialog when the open check-in belongs to a different
	 * customer.
	 */
	public void initiateCheckIn(){
		String currentButtonText;
		SharedPreferences device_session = getActivity().getSharedPreferences(Variables.DEVICE_FILENAME, Context.MODE_PRIVATE);

		final String lastCheckedInUniqueId = device_session.getString(Variables.CHECK_IN_UNIQUE_KEY,"");
		final String lastCheckedInCustomer = device_session.getString(Variables.CHECK_IN_CUSTOMER_KEY,"");

		// Decides whether to close the open check-in and stop, or to close it and then start a new
		// one for this account.
		final boolean checkInSameCustomerAccount = lastCheckedInCustomer.equals(currentAccount.name);

		if(!lastCheckedInUniqueId.equals("")){
			String message = String.format(getString(R.string.checkedInToCustomerMessage),lastCheckedInCustomer);
			currentButtonText =  getString(R.string.checkOutButtonText);
			// Checked in at another customer: check out there first, then check in here
			if(!checkInSameCustomerAccount){
				message = String.format(getString(R.string.checkedInToCustomerMessageAutoCheckOut),lastCheckedInCustomer);
				currentButtonText = getString(R.string.checkOutProceedButtonText);
			}

			new AlertDialog.Builder(getActivity())
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(currentButtonText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Checking out needs a fix; without one, only a toast is shown and the
							// stored check-in stays open.
							final String currentLocation = getCurrentLocationDetails();
							if(currentLocation.equals("")){
								Toast.makeText(getActivity(), getString(R.string.GPSCheckInError), Toast.LENGTH_LONG).show();
							}else{
								saveDialog = new ProgressDialog(getActivity());
								saveDialog.setMessage(getString(R.string.saving_checkin));
								saveDialog.setIndeterminate(true);
								saveDialog.show();
								// The activity is captured on the UI thread so the worker can
								// still post to it even if the fragment is detached while saving.
								final Activity activity = getActivity();
								new Thread(new Runnable(){
									@Override
									public void run() {
										SimpleDateFormat sdf = new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat);
										// The same timestamp becomes the check-out date and both
										// dates of any sync-queue entry.
										final String strDate = sdf.format(new Date());
										CustomerCheckIn checkedInCustomer = OnSightDbRepository.getInstance().getCustomerCheckInByUniqueId(lastCheckedInUniqueId);
										checkedInCustomer.checkOutDate = strDate;
										checkedInCustomer.checkOutLocation = currentLocation;
										// The returned row id identifies the check-in for
										// publishing and for the sync queue.
										final long checkedInCustomerResult = OnSightDbRepository.getInstance().insertOrUpdateCustomerCheckIn(checkedInCustomer);
										if(AppSession.getInstance().subscriberId != AppConfiguration.DemoSubscriberId){ // Demo subscriber does not have sync
											boolean checkInPublishedResult = false;
											if(DeviceConnectivityHelper.getInstance().isInternetOn()){
												activity.runOnUiThread(new Runnable(){
													@Override
													public void run() {
														saveDialog.setMessage(activity.getString(R.string.uploading_checkin));
													}
												});
												// Publishing is tried only when the device is
												// online; offline, the result stays false.
												checkInPublishedResult = WebApiSynchronizationService.getInstance().publishExistingCheckIn(checkedInCustomerResult).isSuccess();
											}
											// A skipped or failed publish leaves an "Update" entry
											// in the sync queue, so the check-out is not lost.
											if(!checkInPublishedResult) {
												OnSightDbRepository.getInstance().insertOrUpdateSyncQueue(checkedInCustomerResult, "Update", 0, SyncRecordType.CustomerCheckIn.getValue(), strDate, strDate);
											}
										}

										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Clearing both keys marks that no check-in is open.
												// This happens before the isAdded check, so it is
												// saved even if the screen is gone.
												SharedPreferences device_session = activity.getSharedPreferences(Variables.DEVICE_FILENAME, Context.MODE_PRIVATE);
												SharedPreferences.Editor editor = device_session.edit();
												editor.putString(Variables.CHECK_IN_UNIQUE_KEY,"");
												editor.putString(Variables.CHECK_IN_CUSTOMER_KEY,"");
												editor.apply();
												// A screen left during the save has no button or dialog to update.
												if (!isAdded())
													return;
												checkInButton.setText(getCheckInButtonText());
												saveDialog.dismiss();
												if (!checkInSameCustomerAccount) {
													// Only after the old check-in is closed does the
													// dialog open for this account.
													showAccountCheckInDialog();
												}
											}
										});
									}
								}).start();

							}
						}
					})
					.setNegativeButton(getString(R.string.checkOutCancelButtonText), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining the check-out leaves the stored check-in open and only
							// refreshes the button.
							checkInButton.setText(getCheckInButtonText());
						}
					})
					.show();
		}else
			showAccountCheckInDialog();

	}
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflation must come first because updateData looks up every view through rootView.
		rootView = inflater.inflate(R.layout.accounts_view_fragment, container, false);

		updateData();

		editButton = (Button) rootView.findViewById(R.id.editButton);

		// Edit and delete are handed to the host AccountActivity, which is assumed to be the
		// context.
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AccountActivity) context).editAccount(currentAccount);
			}
		});

		rootView.findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AccountActivity) context).deleteAccount(currentAccount);
			}
		});

		orderHistory = (Button) rootView.findViewById(R.id.orderHistory);

		orderHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The history screen opens only when the host finds at least one ordered product;
				// otherwise an informational alert is shown.
				if (((AccountActivity) context).getOrderHistoryProductsList(currentAccount).size() > 0)
					((AccountActivity) context).viewAccountOrderHistory(currentAccount);
				else {
					new AlertDialog.Builder(context)
							.setTitle("No order history")
							.setMessage(
									"No order history available for this customer.")
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).setIcon(android.R.drawable.ic_dialog_alert)
							.show();
				}

			}
		});

		Subscriber sub = AppSession.getInstance().getRefreshedCurrentSubscriber();

		// canCreateCustomers is a string flag; edit is hidden only when it is "false" and the user
		// is not an administrator.
		if (sub.canCreateCustomers.equals("false") && !AppSession.getInstance().getCurrentUser().getIsAdministrator()) {
			editButton.setVisibility(View.INVISIBLE);
		}

		generalData = (LinearLayout) rootView.findViewById(R.id.generalData);
		billingData = (LinearLayout) rootView.findViewById(R.id.billingData);
		shippingData = (LinearLayout) rootView.findViewById(R.id.shippingData);
		// Must follow updateData, which sets currentAccount.
		loadCustomerImage();
		// Blanks any leftover account-create draft each time the view is built.
		clearSharedPrefs();

		return rootView;
	}

	private void clearSharedPrefs() {
		accountState = context.getSharedPreferences(ACCOUNT_CREATE_STATE, Context.MODE_PRIVATE);
		editor = accountState.edit();
		editor.putString(CUSTOMER_MODEL_STATE, "");
		editor.putString(CONTACT_MODEL_STATE, "");
		editor.putString(CUSTOMER_GROUPS_STATE, "");
		editor.putString(CUSTOMER_USERS_STATE, "");
		// commit writes synchronously, so the draft is empty before any create screen reads it.
		editor.commit();
	}

	/**
	 * Rereads currentAccount from the host on every call and rewrites every section, so
	 * refreshData can rerun it after the account changes.
	 */
	public void updateData() {
		AccountActivity accActivity = (AccountActivity) getActivity();
		currentAccount = accActivity.currentAccount;

		/* General Data */
		TextView accountNamedata = (TextView) rootView.findViewById(R.id.comapanyNamedataTextView);
		accountNamedata.setText(currentAccount.name);
		CheckBox isTaxable = (CheckBox) rootView.findViewById(R.id.isTaxable);
		isTaxable.setChecked(currentAccount.isTaxable);
		TextView gpsCoorinatesData = (TextView) rootView.findViewById(R.id.gpsCoordinates);
		gpsCoorinatesData.setText(currentAccount.gpsCoords);
		/* Billing Data*/
		TextView billingAddress1 = (TextView) rootView.findViewById(R.id.billingAddress1);
		billingAddress1.setText(currentAccount.billingAddress1);

		TextView billingAddress2 = (TextView) rootView.findViewById(R.id.billingAddress2);
		billingAddress2.setText(currentAccount.billingAddress2);

		TextView billingCity = (TextView) rootView.findViewById(R.id.billingCity);
		billingCity.setText(currentAccount.billingCity);

		TextView billingCountry = (TextView) rootView.findViewById(R.id.billingCountry);
		billingCountry.setText(currentAccount.billingCountry);

		TextView billingPostalCode = (TextView) rootView.findViewById(R.id.billingPostalCode);
		billingPostalCode.setText(currentAccount.billingPostalCode);

		TextView billingState = (TextView) rootView.findViewById(R.id.billingState);
		billingState.setText(currentAccount.billingState);

		TextView billingEmail = (TextView) rootView.findViewById(R.id.billingEmail);
		billingEmail.setText(currentAccount.billingEmail);

		/* Shipping Data */
		TextView shippingAddress1 = (TextView) rootView.findViewById(R.id.shippingAddress1);
		shippingAddress1.setText(currentAccount.shippingAddress1);

		TextView shippingAddress2 = (TextView) rootView.findViewById(R.id.shippingAddress2);
		shippingAddress2.setText(currentAccount.shippingAddress2);

		TextView shippingCity = (TextView) rootView.findViewById(R.id.shippingCity);
		shippingCity.setText(currentAccount.shippingCity);

		TextView shippingCountry = (TextView) rootView.findViewById(R.id.shippingCountry);
		shippingCountry.setText(currentAccount.shippingCountry);

		TextView shippingPostalCode = (TextView) rootView.findViewById(R.id.shippingPostalCode);
		shippingPostalCode.setText(currentAccount.shippingPostalCode);

		TextView shippingState = (TextView) rootView.findViewById(R.id.shippingState);
		shippingState.setText(currentAccount.shippingState);
		checkInButton = (Button) rootView.findViewById(R.id.checkInButton);


		// Hidden, but still laid out, when the subscriber lacks the customer check-in feature.
		checkInButton.setVisibility(AppSession.getInstance().getRefreshedCurrentSubscriber().CanAccess(AppFeatures.CustomerCheckIn) ? View.VISIBLE : View.INVISIBLE);

		// Also sets the button's enabled state and alpha as a side effect.
		checkInButton.setText(getCheckInButtonText());

		TextView appliedTaxesTextView = (TextView)rootView.findViewById(R.id.appliedTaxesTextview);
		TextView userNameTextView = (TextView) rootView.findViewById(R.id.userName);
		TextView userNameO = (TextView) rootView.findViewById(R.id.userNameTextView);

		TextView CustomerNotesTextView = (TextView)rootView.findViewById(R.id.CustomerNotesTextView);
		CustomerNotesTextView.setText(currentAccount.notes);

		LinearLayout hasNotes = (LinearLayout)rootView.findViewById(R.id.hasNotes);

		String customerNotes = CustomerNotesTextView.getText().toString().trim();

		// The notes section is shown only when the notes contain more than whitespace.
		if(customerNotes.equals("")){
			hasNotes.setVisibility(View.GONE);
		}else{
			hasNotes.setVisibility(View.VISIBLE);
		}

		if (currentAccount.hasAllocatedTo()) {
			String value = "";
			// Names are joined with the line separator, and the line count is set to the number of
			// users, so three users take three lines.
			for (User allocatedTo : currentAccount.getAllocatedTo()) {
				value += allocatedTo.getName() + System.getProperty("line.separator");
			}
			userNameTextView.setLines(currentAccount.getAllocatedTo().size());
			userNameO.setLines(currentAccount.getAllocatedTo().size());
			userNameTextView.setText(value);
		} else {
			userNameTextView.setText(context.getString(R.string.noUsersAssignedMessage));
		}

		TextView groupsTextView = (TextView) rootView.findViewById(R.id.groupsDataText);
		TextView groups = (TextView) rootView.findViewById(R.id.groupsTextview);

		if (currentAccount.hasGroups()) {
			String value = "";
			for (SubscriberAccountGroup group : currentAccount.getGroups()) {
				value += group.name + System.getProperty("line.separator");
			}
			groupsTextView.setLines(currentAccount.getGroups().size());
			groups.setLines(currentAccount.getGroups().size());
			groupsTextView.setText(value);
		} else {
			groupsTextView.setText(context.getString(R.string.noGroupsAssignedMessage));
		}

		TextView taxesTextView = (TextView) rootView.findViewById(R.id.appliedTaxes);
		TextView taxableTextView = (TextView) rootView.findViewById(R.id.taxableTextview);
		currentSubscriber = AppSession.getInstance().getCurrentSubscriber();
		// Taxes are listed only when the subscriber uses customer taxes and this account is
		// taxable; otherwise both tax views are removed from the layout.
		if (currentSubscriber.isCustomerTax() && currentAccount.isTaxable) {
			if (currentAccount.hasAllocatedTaxes()) {
				String value = "";
				for (TaxType taxType : currentAccount.getAllocatedTaxes()) {
					value += taxType.name + System.getProperty("line.separator");
				}
				taxesTextView.setLines(currentAccount.getAllocatedTaxes().size());
				appliedTaxesTextView.setLines(currentAccount.getAllocatedTaxes().size());
				taxesTextView.setText(value);
			} else {
				taxesTextView.setText(context.getString(R.string.noTaxesAppliedMessage));
			}
		} else {
			taxesTextView.setVisibility(View.GONE);
			appliedTaxesTextView.setVisibility(View.GONE);
		}


		currentSubscriber = AppSession.getInstance().getCurrentSubscriber();
		if (currentSubscriber.isCustomerTax() && currentAccount.isTaxable) {
			if (currentAccount.hasAllocatedTaxes()) {
				String value = "";
				for (TaxType taxType : currentAccount.getAllocatedTaxes()) {
					value += taxType.name + System.getProperty("line.separator");
				}
				taxesTextView.setLines(currentAccount.getAllocatedTaxes().size());
				appliedTaxesTextView.setLines(currentAccount.getAllocatedTaxes().size());
				taxesTextView.setText(value);
			} else {
				taxesTextView.setText(context.getString(R.string.noTaxesAppliedMessage));
			}
		} else {
			taxesTextView.setVisibility(View.GONE);
			appliedTaxesTextView.setVisibility(View.GONE);
		}
		// Applied after the tax blocks, so for subscribers who are not early adopters it hides
		// every tax view and the taxable checkbox, whatever came before.
		if (!currentSubscriber.isEarlyAdopter()) {
			taxesTextView.setVisibility(View.GONE);
			appliedTaxesTextView.setVisibility(View.GONE);
			taxableTextView.setVisibility(View.GONE);
			isTaxable.setVisibility(View.GONE);
		}

		contactsListView = (ListView) rootView.findViewById(R.id.accountUsersGrid);
		listAdapter = new AccountUserAdapter(getActivity(), currentAccount.getContacts());
		contactsListView.setAdapter(listAdapter);


		// Only layouts that contain the contained scroll view get this height adjustment for the
		// contacts list.
		if (rootView.findViewById(R.id.contained_scroll_view) != null)
			Utility.setListViewHeightBasedOnChildren(contactsListView);


		customFieldsListView = (ListView) rootView.findViewById(R.id.accountCustomFieldsGrid);
		customFieldListAdapter = new AccountCustomFieldAdapter(getActivity(),
				currentAccount.getCustomFields());
		customFieldsListView.setAdapter(customFieldListAdapter);

		if (rootView.findViewById(R.id.contained_scroll_view) != null)
			Utility.setListViewHeightBasedOnChildren(customFieldsListView);

		View layout = rootView.findViewById(R.id.hasCustomerCustomFields);

		// Some layouts lack this section, hence the null check; an empty custom-field list hides
		// it.
		if (layout != null) {

			if (currentAccount.getCustomFields().size() == 0) {
				layout.setVisibility(View.GONE);
			} else {
				layout.setVisibility(View.VISIBLE);
			}

		}

		checkInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The location check applies only when starting a check-in. A button showing
				// check-out text still goes to initiateCheckIn, which asks for a fix itself.
				if (!DeviceConnectivityHelper.getInstance().isLocationEnabled() && !checkInButton.getText().toString().equals(getString(R.string.checkOutButtonText))) {
					Toast.makeText(getActivity(), getString(R.string.GPSCheckInError), Toast.LENGTH_LONG).show();
				} else {
					initiateCheckIn();

				}
			}
		});

	}

	public void refreshData() {
		updateData();
	}

	private void loadCustomerImage(){
		customerImage = (ImageView)rootView.findViewById(R.id.customerPhoto);
		// Requests a 140 by 140 image; when none comes back, the layout's default picture stays.
		Bitmap image = AppSession.getImage(currentAccount.primaryImage, null,140,140);

		if (image != null)
			customerImage.setImageBitmap(image);
	}

	// Haversine distance in meters from the current location, or -1 if no location is available
	public double distance(double lat1, double lon1) {
		// The call also refreshes latitude and longitude, which are read on the next lines as the
		// device position.
		if(getCurrentLocationDetails().equals(""))
			return -1;
		double lat2 = latitude;
		double lon2 = longitude;

		// lat1 and lon1 are the account's coordinates and lat2 and lon2 the device's, all in
		// degrees, converted to radians for the haversine terms.
		double latDistance = Math.toRadians(lat2 - lat1);
		double lonDistance = Math.toRadians(lon2 - lon1);
		double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		// Earth radius 6371 km, times 1000, gives meters; positions one degree of latitude apart
		// come to about 111,195 m.
		double distance = 6371.0 * c * 1000; // convert to meters

		distance = Math.pow(distance, 2);
		double val = Math.sqrt(distance);
		return val;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().getIntent().putExtra("mode", 1);
		// Leaves mode 1 and this account's id on the host activity's intent after the fragment is
		// destroyed.
		getActivity().getIntent().putExtra("accountId", currentAccount.uniqueId);
	}

}
