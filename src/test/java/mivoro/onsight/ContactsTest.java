package mivoro.onsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.internal.view.menu.MenuBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.SyncQueue;
import mivoro.onsight.models.SyncRecordType;
import mivoro.onsight.stub.OnSightApiStandIn;

/**
 * Contacts from the menu: the list and its search, creating a contact, viewing and editing one.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContactsTest extends AppTestSupport {

    /** Home's menu item "contacts", as the user taps it. */
    private static ContactListActivity openContacts(HomeActivity home) throws Exception {
        // Home's menu is inflated into a real MenuBuilder so the test can check the contacts item
        // is visible before selecting it.
        Menu menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.contacts).isVisible());
        assertTrue(home.onOptionsItemSelected(new RoboMenuItem(R.id.contacts)));
        ContactListActivity list = (ContactListActivity) open(nextScreen(home)).get();
        ShadowLooper.idleMainLooper();
        return list;
    }

    private static ContactListFragment listFragment(ContactListActivity list) {
        // The list fragment owns the contact adapter, whose count the tests poll after each
        // search.
        return (ContactListFragment) list.getSupportFragmentManager().findFragmentById(R.id.contactListFragment);
    }

    /** The row the grid shows for the contact with this name. */
    private static View row(ContactListActivity list, String name) {
        GridView grid = (GridView) list.findViewById(R.id.contactGridView);
        // Only laid-out children are searched, so callers idle the looper after a filter to make
        // sure the row is on screen.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView shown = grid.getChildAt(i).findViewById(R.id.contactName);
            if (shown != null && shown.getText().toString().equals(name)) {
                return grid.getChildAt(i);
            }
        }
        // A missing row fails the test with the name that was looked for.
        throw new AssertionError("no row for " + name);
    }

    /** The section letters, then the contact names of every cell the grid asks its sections for. */
    private static List<String> shownNames(ContactListActivity list) {
        GridView grid = (GridView) list.findViewById(R.id.contactGridView);
        // The fragment's adapter supplies the section headers. The grid's own adapter supplies the
        // cells.
        ContactListViewAdapter contacts = listFragment(list).contactList;
        List<String> names = new ArrayList<>();
        // Header labels come first, in header order. For example, two contacts starting with A and
        // S give "A", "S".
        for (int i = 0; i < contacts.getNumHeaders(); i++) {
            names.add(text(contacts.getHeaderView(i, null, grid), R.id.GridHeadLabel));
        }
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView shown = grid.getAdapter().getView(i, null, grid).findViewById(R.id.contactName);
            // Cells without a contactName view, such as filler cells around the headers, are
            // skipped, so only contact names are added.
            if (shown != null) {
                names.add(shown.getText().toString());
            }
        }
        return names;
    }

    private static ContactActivity openRow(ContactListActivity list, String name) throws Exception {
        GridView grid = (GridView) list.findViewById(R.id.contactGridView);
        View row = row(list, name);
        // The click uses the row's real position and an id of 0. The list must pick the contact by
        // position or view, not by id.
        grid.performItemClick(row, grid.getPositionForView(row), 0);
        Intent view = nextScreen(list);
        // A row opens the contact screen in mode 1, the view mode.
        assertEquals(1, view.getIntExtra("mode", 0));
        ContactActivity contact = (ContactActivity) open(view).get();
        ShadowLooper.idleMainLooper();
        return contact;
    }

    private static Fragment shown(ContactActivity activity) {
        // The contact screen swaps its create, view and edit fragments in this container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.contactFragmentContainer);
    }

    /** Picks the spinner entry whose name column reads as given. */
    private static void choose(View root, int spinnerId, String name) {
        Spinner spinner = root.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // The spinners are backed by cursors, and column 1 holds the name shown. The first
            // matching entry is selected.
            if (name.equals(((Cursor) spinner.getItemAtPosition(i)).getString(1))) {
                spinner.setSelection(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no entry " + name);
    }

    /**
     * Counts queued rows that are of type Contact and have the given action, such as "New" or
     * "Update".
     */
    private static int queued(String action) {
        int rows = 0;
        for (SyncQueue row : OnSightDbRepository.getInstance().getSyncQueueData()) {
            if (row.type == SyncRecordType.Contact.getValue() && row.action.equals(action)) {
                rows++;
            }
        }
        return rows;
    }

    @Test
    public void theMenuOpensTheContactListWhichSearchesAndOpensAContact() throws Exception {
        ContactListActivity list = openContacts(openHome(loginAndDownload()));

        // The download holds two contacts.
        assertEquals(2, listFragment(list).contactList.getCount());
        View alex = row(list, "Alex Buyer");
        assertEquals("Acme Traders", text(alex, R.id.accountName));
        assertEquals("alex.buyer@contacts.test", text(alex, R.id.contactEmail));
        assertEquals("+27 83 555 6101", text(alex, R.id.contactMobile));
        // Alex has no telephone, so the field renders empty rather than hidden text.
        assertEquals("", text(alex, R.id.contactTelephone));

        type(list.getWindow().getDecorView(), R.id.contactTextEdit, "sam");
        waitUntil("the filtered contacts", () -> listFragment(list).contactList.getCount() == 1);
        // Filtering to one contact leaves only its section letter and its name.
        assertEquals(Arrays.asList("S", "Sam Owner"), shownNames(list));
        type(list.getWindow().getDecorView(), R.id.contactTextEdit, "");
        waitUntil("all contacts", () -> listFragment(list).contactList.getCount() == 2);
        // Clearing the search restores both sections and both names.
        assertEquals(Arrays.asList("A", "S", "Alex Buyer", "Sam Owner"), shownNames(list));
        type(list.getWindow().getDecorView(), R.id.contactTextEdit, "sam");
        waitUntil("the filtered contacts", () -> listFragment(list).contactList.getCount() == 1);
        // Idling lets the grid lay out the filtered row before row() looks among its children.
        ShadowLooper.idleMainLooper();

        ContactActivity sam = openRow(list, "Sam Owner");
        // The row's intent carries the contact's object id, 6102.
        assertEquals(6102, sam.getIntent().getLongExtra("contactId", 0));
        assertEquals("Sam Owner", text(shown(sam).getView(), R.id.completeNameTitle));

        // A recreated screen shows the contact once
        ActivityController<ContactActivity> again = open(sam.getIntent());
        again.recreate();
        ShadowLooper.idleMainLooper();
        // Recreating must not add a second fragment, so the container holds exactly one child.
        assertEquals(1, ((ViewGroup) again.get().findViewById(R.id.contactFragmentContainer)).getChildCount());
        assertEquals("Sam Owner", text(shown(again.get()).getView(), R.id.completeNameTitle));
    }

    @Test
    public void aUserWithoutCustomersIsToldToCreateOneBeforeAContact() throws Exception {
        // Blue Sky is reallocated before login, so the field user downloads no customers.
        JsonObject blueSky = api.find("Account", 6002);
        blueSky.addProperty("allocatedToId", "1101|");
        api.put("Account", blueSky);
        api.setSubscription(OnSightApiStandIn.SUBSCRIBER_ID, true, true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        typeAndLogin(login, OnSightApiStandIn.FIELD_EMAIL, OnSightApiStandIn.FIELD_PASSWORD);
        runDownload(login);
        ContactListActivity list = openContacts(openHome(login));

        assertEquals(View.VISIBLE, list.findViewById(R.id.contactSplashImageFragment).getVisibility());
        ((ViewGroup) list.findViewById(R.id.contactSplashImageFragment)).findViewById(R.id.createContact).performClick();
        ShadowLooper.idleMainLooper();

        // Without customers a framework dialog tagged "NoAccountsDialogMessage" appears, and no
        // create screen is started.
        assertNotNull(list.getFragmentManager().findFragmentByTag("NoAccountsDialogMessage"));
        assertNull(nextScreen(list));
    }

    @Test
    public void aNewContactNeedsAFirstNameAndACustomerAndIsPosted() throws Exception {
        ContactListActivity list = openContacts(openHome(loginAndDownload()));
        list.findViewById(R.id.createContact).performClick();
        Intent create = nextScreen(list);
        // The create button starts the contact screen in mode 0.
        assertEquals(0, create.getIntExtra("mode", -1));
        ContactActivity activity = (ContactActivity) open(create).get();
        ShadowLooper.idleMainLooper();
        View form = shown(activity).getView();

        // One save with an empty form reports both the missing first name and the missing
        // customer.
        form.findViewById(R.id.saveContactButton).performClick();
        assertEquals(activity.getString(R.string.errorEnterFirstName), ((EditText) form.findViewById(R.id.firstName)).getError());
        assertEquals(activity.getString(R.string.errorSelectAccount), ((TextView) form.findViewById(R.id.accountErrorMessage)).getError());

        type(form, R.id.firstName, "Jo");
        type(form, R.id.surname, "Lee");
        // "jo@" fails the email check, and the form stays on the create fragment.
        type(form, R.id.emailAddress, "jo@");
        choose(form, R.id.accountSpinner, "Blue Sky Cafe");
        // "Reports to" is set so the post's reportsToId can be checked.
        choose(form, R.id.reportsToSpinner, "Sam Owner");
        form.findViewById(R.id.saveContactButton).performClick();
        assertEquals(activity.getString(R.string.errorCorrectEmailAddress), ((EditText) form.findViewById(R.id.emailAddress)).getError());
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof ContactCreateFragment);

        type(form, R.id.emailAddress, "jo@bluesky.test");
        form.findViewById(R.id.saveContactButton).performClick();
        waitUntil("the contact's view", () -> shown(activity) instanceof ContactViewFragment);

        View view = shown(activity).getView();
        assertEquals("Blue Sky Cafe", text(view, R.id.accountView));
        assertEquals("Sam Owner", text(view, R.id.reportsToView));
        JsonObject posted = api.findByUniqueId("Contact", activity.currentContact.uniqueId);
        // The post carries both the customer's server id and its unique id, plus the reports-to
        // contact's server id.
        assertEquals(6002, posted.get("accountId").getAsLong());
        assertEquals("acc-6002-bluesky", posted.get("accountUniqueId").getAsString());
        assertEquals(6102, posted.get("reportsToId").getAsLong());
        // An online create leaves no "New" Contact row in the queue.
        assertEquals(0, queued("New"));
    }

    @Test
    public void editingAContactPutsTheChangeOrQueuesItOffline() throws Exception {
        // Thandi copies Alex, so she keeps Acme as customer and "Buyer" as job title. She gets her
        // own id and unique id, is not primary, and reports to Alex.
        JsonObject thandi = api.find("Contact", 6101).deepCopy();
        thandi.addProperty("objectId", 6103);
        thandi.addProperty("name", "Thandi");
        thandi.addProperty("surname", "Clerk");
        thandi.addProperty("uniqueId", "con-6103-thandi");
        thandi.addProperty("isPrimary", false);
        thandi.addProperty("reportsToId", 6101);
        api.put("Contact", thandi);
        ContactListActivity list = openContacts(openHome(loginAndDownload()));
        type(list.getWindow().getDecorView(), R.id.contactTextEdit, "thandi");
        waitUntil("the filtered contacts", () -> listFragment(list).contactList.getCount() == 1);
        // Advances the looper clock by a second so delayed work runs and the filtered row is laid
        // out before row() searches for it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ContactActivity activity = openRow(list, "Thandi Clerk");
        View view = shown(activity).getView();
        assertEquals("Acme Traders", text(view, R.id.accountView));
        assertEquals("Buyer", text(view, R.id.jobTitleView));
        assertEquals("Alex Buyer", text(view, R.id.reportsToView));

        view.findViewById(R.id.editContactButton).performClick();
        waitUntil("the edit screen", () -> shown(activity) instanceof ContactEditFragment);
        View form = shown(activity).getView();
        assertEquals("Thandi", text(form, R.id.firstNameEdit));

        // Cancelling the date of birth picker moves on to the job title
        form.findViewById(R.id.dateOfBirthPickerEdit).requestFocus();
        // Focusing the date of birth field opens a date picker. Its negative button is pressed to
        // cancel.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(form.findViewById(R.id.jobTitleEdit).hasFocus());

        type(form, R.id.jobTitleEdit, "Head buyer");
        form.findViewById(R.id.updateContactButton).performClick();
        waitUntil("the contact's view", () -> shown(activity) instanceof ContactViewFragment
                && text(shown(activity).getView(), R.id.jobTitleView).equals("Head buyer"));
        assertEquals("Head buyer", api.find("Contact", 6103).get("jobTitle").getAsString());
        assertEquals(6101, api.find("Contact", 6103).get("reportsToId").getAsLong());
        // An online update leaves no "Update" row queued.
        assertEquals(0, queued("Update"));

        // Offline, the next edit still shows at once but is only queued.
        goOffline();
        shown(activity).getView().findViewById(R.id.editContactButton).performClick();
        waitUntil("the edit screen", () -> shown(activity) instanceof ContactEditFragment);
        type(shown(activity).getView(), R.id.jobTitleEdit, "Owner");
        shown(activity).getView().findViewById(R.id.updateContactButton).performClick();
        waitUntil("the contact's view", () -> shown(activity) instanceof ContactViewFragment
                && text(shown(activity).getView(), R.id.jobTitleView).equals("Owner"));
        assertEquals(1, queued("Update"));
        assertEquals("Head buyer", api.find("Contact", 6103).get("jobTitle").getAsString());
    }
}
