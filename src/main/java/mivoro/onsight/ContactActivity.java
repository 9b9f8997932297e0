/*
 * Hosts the contact screens in one container: on creation an intent extra picks either a create
 * form or a view of a stored contact, and editContact swaps in an edit form on the back stack.
 * Both save methods show a progress dialog and write the contact to the local repository on a
 * worker thread. For non-demo subscribers they then try to publish it to the web API when online,
 * and queue it for later sync when the publish fails or is skipped. Session or subscription checks
 * on the call result can end a save early. Otherwise currentContact is reloaded, the contact list
 * is flagged for refresh, and the UI thread shows the view fragment.
 */
package mivoro.onsight;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentTransaction;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Contact;
import mivoro.onsight.models.ContactCreateModel;
import mivoro.onsight.models.ContactModelLight;
import mivoro.onsight.models.SyncRecordType;
import mivoro.onsight.models.WebApiCallResult;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.DeviceConnectivityHelper;
import mivoro.onsight.services.WebApiSynchronizationService;
import mivoro.onsight.services.XAppTrackLogger;

public class ContactActivity extends BaseFragmentActivity {

    /**
     * Fragment references are kept so the save workers can reach them later; viewFragment must
     * already be set when saveExistingContact finishes, because its UI step calls updateData on
     * it.
     */
    ContactEditFragment editFragment;
    ContactCreateFragment createFragment;
    ContactViewFragment viewFragment;
    Context context;
    /**
     * Contact shown or edited: loaded from the repository in view mode, replaced by editContact,
     * and reloaded by uniqueId at the end of each save that is not stopped early.
     */
    Contact currentContact;
    /**
     * One dialog is reused by both save methods; it is shown on the UI thread before the worker
     * starts and dismissed on each of the worker's return paths.
     */
    private ProgressDialog saveDialog;

    @Override
    public void onCreate(Bundle b) {

        // Null is passed instead of b, as in AccountActivity, so no fragment is restored after
        // recreation beside the one added below.
        super.onCreate(null);
        context = this;

        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        setContentView(R.layout.activity_contact);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // 0 = create a new contact, 1 = view an existing contact
        int mode = getIntent().getExtras().getInt("mode");

        saveDialog = new ProgressDialog(this);

        // Any mode other than 0 or 1 adds no fragment, leaving the container empty.
        if (mode == 0) {

            createFragment = new ContactCreateFragment();

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.contactFragmentContainer, createFragment)
                    .commit();
        } else if (mode == 1) {

            // A missing contactId extra defaults to 0, which is passed to the repository
            // unchanged.
            long contactId = getIntent().getLongExtra("contactId", 0);

            currentContact = OnSightDbRepository.getInstance().getContactByObjectId(contactId);

            viewFragment = new ContactViewFragment();

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.contactFragmentContainer, viewFragment)
                    .commit();
        }
    }

    @Override
    protected void onResumeFragments() {

        super.onResumeFragments();

        // Mode is read again from the same intent extra rather than kept from onCreate.
        int mode = getIntent().getExtras().getInt("mode");

        if (mode == 0) {

            //log the action.
            XAppTrackLogger.getInstance().logEvent("contacts.create", "");
        }
        else if (mode == 1) {

            // The lookup is repeated when onCreate left currentContact null, because objectId is
            // read from it for the log just below.
            if (currentContact == null) {
                long contactId = getIntent().getLongExtra("contactId", 0);
                currentContact = OnSightDbRepository.getInstance().getContactByObjectId(contactId);
            }

            //Log the action.
            XAppTrackLogger.getInstance().logEvent("contacts.view", String.valueOf(currentContact.objectId));
        }

        // Mark the contact screen as visible.
        AppRestart.getInstance().contactVisible = true;
    }

    // Opens the edit contact screen
    public void editContact(Contact contact){

        // The edit fragment is committed with addToBackStack, so the popBackStackImmediate in
        // saveExistingContact returns to the view fragment it replaced.
        new Thread(new Runnable() {
            public void run() {

                XAppTrackLogger.getInstance().logEvent("contacts.edit", String.valueOf(currentContact.objectId));

                editFragment = new ContactEditFragment();

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                ft.replace(R.id.contactFragmentContainer, editFragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        }).start();

        currentContact = contact;
    }

    /**
     * The local update comes first, so the device copy changes even when the upload fails or a
     * check ends the save. Example: offline, non-demo subscriber → callResult stays null, both
     * checks are skipped, publishSuccess is false, an "Update" sync entry is queued, and the view
     * is refreshed.
     */
    public void saveExistingContact(final ContactModelLight contact) {

        saveDialog.setMessage(getString(R.string.saving_contact));
        saveDialog.setIndeterminate(true);
        saveDialog.show();

        new Thread(new Runnable() {
            public void run() {

                // One timestamp, taken once, fills both date arguments of the sync-queue entry.
                String syncDate = (new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat)).format(new Date());

                //update contact on device
                OnSightDbRepository.getInstance().updateContactEntity(contact);

                //Remote save should be done only if not AppConfiguration.DemoSubscriberId
                if (AppSession.getInstance().subscriberId != AppConfiguration.DemoSubscriberId) {

                    // Stays null when offline, which makes the later checks skip both session and
                    // subscription validation.
                    WebApiCallResult callResult = null;

                    boolean publishSuccess = false;

                    //Attempt to upload data if there is internet connectivity
                    if (DeviceConnectivityHelper.getInstance().isInternetOn()) {

                        runOnUiThread(new Runnable() {
                            public void run() {
                                saveDialog.setMessage(getString(R.string.uploading_contact));
                            }
                        });
                        // The network call runs on this worker thread; only the dialog text change
                        // is posted to the UI thread.
                        callResult = WebApiSynchronizationService.getInstance().publishExistingContact(contact.id, false);
                        publishSuccess = callResult.isSuccess();
                    }

                    // The session check comes before queueing: an invalid session returns without
                    // a sync entry, even when the publish failed, and without refreshing the view
                    // or leaving the edit screen.
                    if (callResult != null) {
                        ValidateSession(callResult.SessionStatus);
                        if(!callResult.SessionStatus.IsValid) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    saveDialog.dismiss();
                                }
                            });
                            return;
                        }
                    }

                    // Reached when offline or when the publish reported failure; the entry is
                    // keyed by the contact's local id with action "Update".
                    if(!publishSuccess) {
                        //insert contact to Sync Queue
                        OnSightDbRepository.getInstance().insertOrUpdateSyncQueue(contact.id,
                                "Update",
                                3,
                                SyncRecordType.Contact.getValue(),
                                syncDate,
                                syncDate);
                    }

                    // Subscription status is checked only after a successful call; when it forbids
                    // continuing, the dialog closes and the edit screen stays open.
                    if(callResult != null && callResult.isSuccess()) {
                        ValidateSubscription(callResult.SubscriptionStatus);
                        if(!callResult.SubscriptionStatus.AllowContinue) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    saveDialog.dismiss();
                                }
                            });
                            return;
                        }
                    }
                }
                // Reloaded by uniqueId so currentContact holds the stored record rather than the
                // edit model.
                currentContact = OnSightDbRepository.getInstance().getContactByUniqueId(contact.uniqueId);
                AppRestart.getInstance().refreshContactList = true;

                runOnUiThread(new Runnable() {
                    public void run() {
                        saveDialog.dismiss();
                        // Pops the edit fragment back to the view fragment before updateData runs,
                        // since the immediate pop completes within this call.
                        getSupportFragmentManager().popBackStackImmediate();
                        viewFragment.updateData();
                    }
                });
            }
        }).start();
    }

    /**
     * Follows the same publish, queue and validation steps as saveExistingContact, but inserts a
     * new row first and uses action "New" with the new row's key.
     */
    public void saveNewContact(final ContactCreateModel contact){

        saveDialog.setMessage(getString(R.string.saving_contact));
        saveDialog.setIndeterminate(true);
        saveDialog.show();

        new Thread(new Runnable() {
            public void run() {

                String syncDate = (new SimpleDateFormat(AppConfiguration.PreferredRecordDateFormat)).format(new Date());

                // A random UUID is set before the insert so the stored row can be read back by
                // uniqueId at the end of the save.
                UUID contactKey = UUID.randomUUID();
                contact.uniqueId = String.valueOf(contactKey);

                long pk = OnSightDbRepository.getInstance().insertContact(contact);
                // The key insertContact returned is narrowed to int for the model, while the long
                // pk itself goes to publishNewContact and the sync queue.
                contact.id = (int) pk;

                //Remote save should be done only if not AppConfiguration.DemoSubscriberId
                if (AppSession.getInstance().subscriberId != AppConfiguration.DemoSubscriberId) {

                    WebApiCallResult callResult = null;

                    boolean publishSuccess = false;

                    //Attempt to upload data if there is internet connectivity
                    if (DeviceConnectivityHelper.getInstance().isInternetOn()) {

                        runOnUiThread(new Runnable() {
                            public void run() {
                                saveDialog.setMessage(getString(R.string.uploading_contact));
                            }
                        });
                        callResult = WebApiSynchronizationService.getInstance().publishNewContact(pk, true);
                        publishSuccess = callResult.isSuccess();
                    }

                    // An invalid session ends the save before queueing; the contact stays in the
                    // local store but no view fragment is shown and the create form remains.
                    if (callResult != null) {
                        ValidateSession(callResult.SessionStatus);
                        if(!callResult.SessionStatus.IsValid) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    saveDialog.dismiss();
                                }
                            });
                            return;
                        }
                    }

                    // Queued with action "New" under the key insertContact returned.
                    if(!publishSuccess) {
                        //insert contact to Sync Queue
                        OnSightDbRepository.getInstance().insertOrUpdateSyncQueue(pk,
                                "New",
                                3,
                                SyncRecordType.Contact.getValue(),
                                syncDate,
                                syncDate);
                    }

                    // A blocked subscription leaves the create form on screen, although the
                    // contact has already been stored and published.
                    if(callResult != null && callResult.isSuccess()) {
                        ValidateSubscription(callResult.SubscriptionStatus);
                        if(!callResult.SubscriptionStatus.AllowContinue) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    saveDialog.dismiss();
                                }
                            });
                            return;
                        }
                    }
                }
                // Read back by the uniqueId set before the insert.
                currentContact = OnSightDbRepository.getInstance().getContactByUniqueId(contact.uniqueId);
                AppRestart.getInstance().refreshContactList = true;


                runOnUiThread(new Runnable() {
                    public void run() {

                        saveDialog.dismiss();

                        //Start view fragment
                        viewFragment  = new ContactViewFragment();
                        // The create fragment is replaced without a back stack entry, so Back from
                        // the new view does not return to the filled-in form.
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.contactFragmentContainer, viewFragment);
                        ft.commit();

                    }
                });
            }
        }).start();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the set in onResumeFragments, so the flag is true only while this screen is
        // resumed.
        AppRestart.getInstance().contactVisible = false;
    }
}
