/*
 * Runs the main home screen after login. onCreate starts four background services, picks the
 * customer or standard layout from the current user, and wires both refresh controls to open the
 * database update screen when online. It also binds to the image download service, whose listener
 * pushes progress updates onto the UI thread to show, update and hide an embedded progress panel.
 * onResumeFragments checks the session each time the screen returns, sends the user to login when
 * it is invalid, and otherwise checks that Google Play services are available. Running flags set
 * on resume and cleared on pause decide whether download updates touch the views, and the shared
 * AppRestart object records home visibility and update state.
 */
package mivoro.onsight;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import mivoro.onsight.models.Subscriber;
import mivoro.onsight.models.User;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.BackgroundLocationService;
import mivoro.onsight.services.DeviceConnectivityHelper;
import mivoro.onsight.services.Localize;

public class HomeActivity  extends BaseFragmentActivity {

	protected static String TAG = "HomeActivity";
	/**
	 * Request code passed to the Play services error dialog.
	 */
	public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

 	ProgressBar progressDisplay;
 	FrameLayout progressLayout;
 	ImageProgressFragment imageProgress;
 	Context context;
 	
 	Intent downloadImageProcessorIntent;
    boolean downloadImageProcessorBound = false;
    /**
     * Once hideProgress() sets this flag, later download updates no longer reopen the progress
     * panel.
     */
    boolean homeIsVisible, hideProgress = false;
    boolean databaseStructureUpToDate;
    boolean optionsMenusCreated, homeIsRunning = false;
    boolean downloadInProgress = false;
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // databaseStructureUpToDate is set only at the end of onCreate, so returning false hides
        // the menu until then, and an early return for a missing user keeps it hidden.
        if (!databaseStructureUpToDate)
        	return false;
        
        optionsMenusCreated = true;
        return super.onCreateOptionsMenu(menu);
	}
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	

        super.onCreate(savedInstanceState);
    	// Fine location permission is requested when denied, but onCreate carries on without
    	// waiting for the answer.
    	if (ContextCompat.checkSelfPermission(HomeActivity.this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED){
			ActivityCompat.requestPermissions(HomeActivity.this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
		}

        final String TAG = "Startup";
        Log.d(TAG, "Create in home");
        context = this;
        
        //Start background services for image downloads, the sync queue, entity sync and location
       	Intent downloadImageQueueIntent = new Intent(ImageDownloadQueueService.class.getName());
        // Each service intent is named by its class name and limited to this app's package;
        // implicit service intents need a package to be started on Android 5.0 and later.
        downloadImageQueueIntent.setPackage("mivoro.onsight");
        startService(downloadImageQueueIntent);
        Intent syncQueueIntent = new Intent(SyncQueueService.class.getName());
        syncQueueIntent.setPackage("mivoro.onsight");
        startService(syncQueueIntent);
        Intent entityBackgroundSyncIntent = new Intent(EntityBackgroundSyncService.class.getName());
        entityBackgroundSyncIntent.setPackage("mivoro.onsight");
        startService(entityBackgroundSyncIntent);
        Intent backgroundLocationIntent = new Intent(BackgroundLocationService.class.getName());
        backgroundLocationIntent.setPackage("mivoro.onsight");
        startService(backgroundLocationIntent);

        User currentUser = AppSession.getInstance().getCurrentUser();
        // With no user, onCreate stops here, so no layout is set and the download binding is
        // skipped.
        if (currentUser == null) return;
        
        if (currentUser.IsCustomerLogin()) {	
        	setContentView(R.layout.customer_login_home_activity);
        	LinearLayout ordersLayout = (LinearLayout)findViewById(R.id.recentOrdersLayout);
        	LinearLayout quotesLayout = (LinearLayout)findViewById(R.id.recentQuotesLayout);
        	
        	// For subscriber id 51984 the customer layout hides the recent orders section and
        	// shows recent quotes.
        	if (currentUser.subscriberId == 51984){
        		ordersLayout.setVisibility(View.GONE);
        		quotesLayout.setVisibility(View.VISIBLE);
        	}
		}
        else
        		setContentView(R.layout.home_activity);

    	// Applies the stored locale after the layout is set.
    	Localize.setLocale(Localize.getLocale(context), context);
        ImageView refreshDataImageView = (ImageView) findViewById(R.id.refresh_data_image);
        TextView refreshDataTextView = (TextView) findViewById(R.id.refresh_data_text);

        // Both refresh controls behave the same: they open the update screen when online and
        // otherwise show a no-connection dialog.
        refreshDataImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	if (DeviceConnectivityHelper.getInstance().isOnline()) {
            		startDatabaseActivity();
	            }
	            else {
	            		new NoConnectionDialogMessage().show(getFragmentManager(), "NoConnectionDialogMessage");
	           }
            }
        });
        
        refreshDataTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	if (DeviceConnectivityHelper.getInstance().isOnline()) {
            		startDatabaseActivity();
	            }
	            else {
	            		new NoConnectionDialogMessage().show(getFragmentManager(), "NoConnectionDialogMessage");
	           }
            }
        });

        progressDisplay = (ProgressBar)findViewById(R.id.image_progress);
        // The screen stays on while home is open; the flag is cleared when a download reaches 100
        // percent or in onDestroy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        if (downloadImageProcessorIntent == null){
			downloadImageProcessorIntent = new Intent(ImageDownloadQueueService.class.getName());
			downloadImageProcessorIntent.setPackage("mivoro.onsight");
			// Flags of 0 bind without creating the service, which was already started above; the
			// connection callback registers the progress listener once it connects.
			boolean connected = bindService(downloadImageProcessorIntent, downloadConnection, 0);
			Log.d("ImageDownloader", String.format("Downloader service created with bind %s", String.valueOf(connected)));
			imageProgress = (ImageProgressFragment)getSupportFragmentManager().findFragmentById(R.id.imageProgressFragment);
			progressDisplay =(ProgressBar)findViewById(R.id.image_progress);
			progressLayout = (FrameLayout)findViewById(R.id.imageProgressLayout);
			if (latestUpdate != null){
				imageProgress.updateProgress(latestUpdate);
			}
			// The panel starts hidden unless a download is already in progress; the first download
			// update shows it.
			if (!downloadInProgress)
				progressLayout.setVisibility(View.GONE);
		}
        databaseStructureUpToDate = true;
        optionsMenusCreated = false;
	}
	
	 @Override
     public void onStart() {
         super.onStart(); 
         String TAG = "Startup";
         Log.d(TAG, "Start in home");
     }

	 @Override
	 public void onDestroy() {
	        super.onDestroy();
	        homeIsRunning = false;
	        
	        if (downloadConnection != null) {
	        		try {
	        			// the listener is only registered once the service has connected
	        			if (api != null)
	        				api.removeListener(collectorListener);
		        		// Removing the listener or unbinding can throw, e.g. when the binding
		        		// never succeeded; any failure is logged so destroy still clears the
		        		// screen-on flag.
		        		unbindService(downloadConnection);
	        		}
	        		catch(Throwable t) {
	        			Log.w("HomeActivity", "Failed to unbind from the service", t);
	        		}
	        		Log.d("ImageDownloader", "Download service connection destroyed");
	        }
	        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   }
	 
	 public void hideProgress()
	 {
		 hideProgress = true;
		 // progressLayout is assigned only in onCreate's binding block, so these panel methods
		 // need onCreate to have passed the user check.
		 progressLayout.setVisibility(View.GONE);
	 }
	 
	 public void showProgress()
	 {
		 progressLayout.setVisibility(View.VISIBLE);
	 }
	 
	 public int getProgressBarVisibility(){
		 return	progressLayout.getVisibility();
	 }
	 
    /**
     * Request code 1 routes the result to onActivityResult, and the AppRestart flags mark that an
     * update is running.
     */
    private void startDatabaseActivity() {
        Intent retrieveDataIntent = new Intent(this, DatabaseUpdateActivity.class);
        startActivityForResult(retrieveDataIntent, 1);
        AppRestart.getInstance().updateInProgress = true;
        AppRestart.getInstance().startUp = true;
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while home is not visible; otherwise it marks a return to the
        // catalogue and a startup in AppRestart, then closes home.
        if (homeIsVisible) {
            AppRestart.getInstance().backCatalogue = true;
            AppRestart.getInstance().startUp = true;
            this.finish();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        
        String TAG = "Startup";
        Log.d(TAG, "Resume in home");
        
        homeIsVisible = true;
        homeIsRunning = true;
        
        // Tell the restart watch that home is visible
        AppRestart.getInstance().homeVisible = true;

        // The menu is invalidated on each resume until onCreateOptionsMenu has accepted it once.
        if (!optionsMenusCreated)
        	invalidateOptionsMenu();
        
        // An invalid session sends the user to login with CLEAR_TOP, which removes any activities
        // above an existing login screen in the task; location setup is skipped in this case.
        if (!AppSession.getInstance().isValid()){
        	String AuthTag = "Authentication";
        	Log.d(AuthTag, "Session is no longer valid. Redirecting to login screen");       	
        	// Session has expired, return to login page
        	Intent loginIntent = new Intent(this, LoginActivity.class);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(loginIntent);
        	
        }
        else {
        	String AuthTag = "Authentication";
        	User currentUser = AppSession.getInstance().getCurrentUser();
        	Subscriber currentSubscriber = AppSession.getInstance().getCurrentSubscriber();
            // A valid session without a user or subscriber also sends the user to login, but
            // location setup still runs afterwards.
            if (currentUser != null && currentSubscriber != null) {
	            TextView userNameTextView = (TextView) findViewById(R.id.user_name);
	            if (userNameTextView != null) {
	                userNameTextView.setText(AppSession.getInstance().getCurrentUser().getName());
	            }
            }
            else {
            	Log.d(AuthTag, "Session is no longer valid. Redirecting to login screen");
            	Intent loginIntent = new Intent(this, LoginActivity.class);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(loginIntent);
            }
            
            configureLocationAwareness();
        }
    }

    private void configureLocationAwareness() {
    	
        int resultCode =
            GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        
        // If Google Play services is not available
        if (resultCode != ConnectionResult.SUCCESS) {
        	// Get the error dialog from Google Play services
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
                resultCode,
                this,
                CONNECTION_FAILURE_RESOLUTION_REQUEST);
            // getErrorDialog gives null for result codes it has no dialog for, and then nothing is
            // shown.
            if (errorDialog == null)
            	return;
       		// Create a new DialogFragment for the error dialog
       		ErrorDialogFragment errorFragment =
                    new ErrorDialogFragment();
       		// Set the dialog in the DialogFragment
           	errorFragment.setDialog(errorDialog);
       		// Show the error dialog in the DialogFragment
           	errorFragment.show(
                    getSupportFragmentManager(),
                    "Location Updates Required");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        homeIsVisible = false;
        homeIsRunning = false;
        AppRestart.getInstance().homeVisible = false;
    }

    public void showLogoutDialog() {
    	homeIsRunning = false;
        new LogoutDialogMessage().show(getFragmentManager(), "LogoutDialogMessage");
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    private void dialogActivity() {
        Intent Dialog = new Intent(this, DialogMessage.class);

        startActivity(Dialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // A finished update can still report failure through a false state extra, shown as
                // a toast; a missing extra counts as success.
                if (data.hasExtra("state") && data.getExtras().getBoolean("state") == false) {
                    Toast.makeText(this, getString(R.string.errorDownloadingSubscriberData),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /**
     * Wraps a ready-made Dialog so the fragment manager can show it; setDialog has to be called
     * before show.
     */
    public static class ErrorDialogFragment extends DialogFragment {
    	// Global field to contain the error dialog
        private Dialog mDialog;
        // Default constructor. Sets the dialog field to null
        public ErrorDialogFragment() {
        super();
        mDialog = null;
        }
        // Set the dialog to display
        public void setDialog(Dialog dialog) {
        mDialog = dialog;
        }
        // Return a Dialog to the DialogFragment.
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // With no dialog set, the fragment stops acting as a dialog, so the null return is not
            // displayed.
            if (mDialog == null){
            	setShowsDialog(false);
            }
            return mDialog;
        }
    }
    
    ImageDownloadUpdate latestUpdate;
    private ImageDownloadUpdateCollector api;
    
    /**
     * On connect the binder is wrapped as the collector interface and the listener is registered;
     * on disconnect only the bound flag is cleared and api keeps its value.
     */
    private ServiceConnection downloadConnection = new ServiceConnection(){
        public void onServiceConnected(ComponentName className, IBinder binder) {
            api = ImageDownloadUpdateCollector.Stub.asInterface(binder);
            try {
				api.addListener(collectorListener);
			} catch (RemoteException e) {
				Log.e("HomeActivity", "Failed to add listener", e);
			}
        }
        
        public void onServiceDisconnected(ComponentName className) {
            downloadImageProcessorBound = false;
        }
    };
    
 private ImageDownloadUpdateListener.Stub collectorListener = new ImageDownloadUpdateListener.Stub() {

	@Override
	public void handleImageDownloadUpdated(ImageDownloadUpdate update) throws RemoteException {
		latestUpdate = update;
		downloadInProgress = true;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Views are touched only while home is running, from resume to pause; in between,
				// updates only refresh latestUpdate.
				if (homeIsRunning){
					if (!hideProgress)
						progressLayout.setVisibility(View.VISIBLE);
					// When disk space has run out, the dialog activity opens if the app is
					// visible, and the flag is reset so later updates do not raise it again until
					// a new shortage is reported.
					if (AppRestart.getInstance().diskSpaceAvailable){
						imageProgress.updateProgress(latestUpdate);
					}
					else{
						if (AppRestart.getInstance().appIsVisible()){
							dialogActivity();
						}
						
						AppRestart.getInstance().diskSpaceAvailable = true;
					}
					// At 100 percent the download counts as finished: the panel hides and the
					// screen may turn off again, even when the disk-space branch was taken for
					// this update.
					if (latestUpdate.Percent() == 100){
						downloadInProgress = false;
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						progressLayout.setVisibility(View.GONE);
					}
				}
			}
		});
		
	};
};
}
