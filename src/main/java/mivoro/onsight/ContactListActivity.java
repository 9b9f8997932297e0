/*
 * Hosts the contact list and its splash screen, and opens ContactActivity either to view a picked
 * contact or to create a new one. Each time its fragments resume it logs a browse event, marks the
 * list visible in the shared AppRestart state, and hides the splash when the current user has
 * contacts. It then either finishes on a restart flag or refreshes the list if the refresh flag is
 * set. onStop shows the splash again so the next resume decides anew.
 */
package mivoro.onsight;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Contact;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.XAppTrackLogger;

public class ContactListActivity extends BaseFragmentActivity implements ContactListFragment.OnContactSelectedListener {
    //Fragments
    ContactSplashFragment contactSplashFrag;
    ContactListFragment contactListFrag;
    //Context
    Context context;
    //Data stores
    AppSession currentUser;
    /**
     * Set by ContactListFragment after each load to the number of contacts it loaded.
     */
    public int contactListLength = 0;
    View splashView = null;
    AppRestart setFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        currentUser = AppSession.getInstance();

        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        // Inflate the layout
        setContentView(R.layout.activity_contact_list);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Shared singleton whose flags this activity sets on pause and resume and reads on resume.
        setFlag = AppRestart.getInstance();
    }

    @Override
    public void onContactSelected(Contact selectedContact) {
        //User selected contact, contact mode
        Intent i = new Intent(this, ContactActivity.class);
        // Mode 1 opens an existing contact by its objectId; mode 0 in onContactCreate opens an
        // empty form with no id.
        i.putExtra("mode",1);
        i.putExtra("contactId",selectedContact.objectId);
        startActivity(i);
    }

    public void onContactCreate() {
        //User creates contact, create mode
        Intent i = new Intent(this, ContactActivity.class);
        i.putExtra("mode",0);
        startActivity(i);
    }

    @Override
    public void onPause() {
        super.onPause();
        setFlag.contactListVisible = false;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        //Track
        XAppTrackLogger.getInstance().logEvent("contacts.browse", "");

        setFlag.contactListVisible = true;
        //Hide splash view if the user has contacts
        long contactNum = OnSightDbRepository.getInstance().getNumberOfContactsByUser(currentUser.getCurrentUser());
        // With contacts the splash is hidden; the list fragment is looked up in both branches
        // because the refresh below needs it.
        if (contactNum > 0) {
            hideSplashView();
            contactListFrag = (ContactListFragment) getSupportFragmentManager().findFragmentById(R.id.contactListFragment);
        } else {
            contactSplashFrag = (ContactSplashFragment) getSupportFragmentManager().findFragmentById(R.id.contactSplashImageFragment);
            contactListFrag = (ContactListFragment) getSupportFragmentManager().findFragmentById(R.id.contactListFragment);
        }
        saveDialog = new ProgressDialog(this);
        //End activity on subscriber change
        if (setFlag.restartFlag) {
            finish();
        } else {
            //Update
            invalidateOptionsMenu();
            // The flag is cleared after one rebuild, so later resumes skip the reload until it is
            // set again.
            if(setFlag.refreshContactList)
            {
                //Refresh
                contactListFrag.updateDetailView();
                //Set flag false
                setFlag.refreshContactList = false;
            }
        }

    }

    private ProgressDialog saveDialog;

    public void setListLength(int newlength) {
        contactListLength = newlength;
    }

    private void hideSplashView() {
        if (splashView == null)
            splashView = findViewById(R.id.contactSplashImageFragment);

        if (splashView.getVisibility() == View.VISIBLE) {
            splashView.setVisibility(View.GONE);
        }
    }

    private void showSplashView() {
        if (splashView == null)
            splashView = findViewById(R.id.contactSplashImageFragment);

        if (splashView.getVisibility() == View.GONE) {
            splashView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        showSplashView();
    }
}
