/*
 * UI tests for the forms feature, driven through Robolectric against the test API in `api` and the
 * local repository. Private helpers open the forms list or a form and address a question by its
 * 1-based position. They reach nested widgets by child-index paths, type, pick dates, fake the
 * camera and signatures, switch and save screens, and read back stored answers and queued uploads.
 * Each test edits the seeded forms, questions and options through `api` before logging in, so the
 * download picks the changes up. Then it drives the screens and checks widget state, stored
 * responses, recorded requests and the upload queue.
 */
package mivoro.onsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.Contact;
import mivoro.onsight.models.CustomerCheckIn;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.SubscriberFormQuestionResponse;
import mivoro.onsight.models.SubscriberFormResponse;
import mivoro.onsight.models.SyncQueue;
import mivoro.onsight.models.SyncRecordType;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.services.LocationReceiver;
import mivoro.onsight.stub.OnSightApiStandIn;

/**
 * Forms: the forms list, filling in, saving and uploading a form, photos and drawings, viewing a
 * saved response and resubmitting a failed one; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FormsTest extends AppTestSupport {

    /**
     * The object id of the seeded form named "Store Audit", which every test reads from or copies.
     */
    private static final long STORE_AUDIT = 10001;

    /** Logs in and opens the forms list from Home's menu. */
    private FormsListActivity openFormsList() throws Exception {
        // Goes through login, download and Home, then picks the Forms menu item and builds the
        // screen Home started.
        HomeActivity home = openHome(loginAndDownload());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.forms));
        return (FormsListActivity) open(nextScreen(home)).get();
    }

    /** Taps a row of one of the list's grids and returns the screen it started. */
    private static Intent tap(Activity activity, int gridId, int position) {
        // The row view is built fresh from the adapter and passed to performItemClick; nextScreen
        // then returns the intent that the click started, or null when the click only opened a
        // dialog.
        GridView grid = (GridView) activity.findViewById(gridId);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getAdapter().getItemId(position));
        return nextScreen(activity);
    }

    /** The row view of one of the list's grids. */
    private static View row(Activity activity, int gridId, int position) {
        // This is a newly inflated view for that position, not the one on screen, so it shows the
        // adapter's current data.
        GridView grid = (GridView) activity.findViewById(gridId);
        return grid.getAdapter().getView(position, null, grid);
    }

    /** Opens the form screen and waits for its questions. */
    private static ActivityController<FormActivity> openForm(Intent intent) throws Exception {
        ActivityController<FormActivity> controller = open(intent);
        waitForQuestions(controller.get());
        return controller;
    }

    private static void waitForQuestions(Activity form) throws Exception {
        // The questions are added after the screen is built, so callers wait until the container
        // has at least one child before addressing any question.
        final LinearLayout questions = (LinearLayout) form.findViewById(R.id.questionsContainer);
        waitUntil("the questions", () -> questions.getChildCount() > 0);
    }

    /** Opens the Store Audit form from the forms list. */
    private ActivityController<FormActivity> openStoreAudit() throws Exception {
        // Taps grid position 0, which relies on Store Audit being the first active form in the
        // list as seeded.
        return openForm(tap(openFormsList(), R.id.formsGridView, 0));
    }

    /** The view of the question at this position on the shown screen. */
    private static LinearLayout question(Activity form, int position) {
        // Question positions are 1-based while the container's children are 0-based, so position 1
        // is child 0.
        return (LinearLayout) ((LinearLayout) form.findViewById(R.id.questionsContainer)).getChildAt(position - 1);
    }

    /** The view reached from this one through the child indexes. */
    private static View child(View view, int... path) {
        // Each index goes one level deeper; for example, child(q, 2, 1, 0, 1) takes q's child 2,
        // then its child 1, then child 0, then child 1. Every view on the way except the last must
        // be a ViewGroup, or the cast throws.
        for (int index : path) {
            view = ((ViewGroup) view).getChildAt(index);
        }
        return view;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    private static void pickDate(View dateButton, int year, int month, int day) {
        // Clicking the date button opens a DatePickerDialog; the looper is idled so the dialog
        // exists before it is fetched.
        dateButton.performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based as in Calendar: pickDate(..., 2026, 2, 5) picks 5 March 2026,
        // which is stored as "2026-03-05T00:00:00".
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps a photo button; the camera's picture is written where the app asked for it. Returns the camera intent. */
    private static Intent startCamera(FormActivity form, View photoButton) throws Exception {
        photoButton.performClick();
        // The app starts the camera for a result; its intent must carry ACTION_IMAGE_CAPTURE and
        // an EXTRA_OUTPUT Uri naming the file the picture should go to.
        Intent camera = Shadows.shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File picture = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The camera is simulated by writing a small 40x30 JPEG at the requested path, creating
        // the folder first if needed.
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The intent is returned so the result can be delivered later, which lets a test recreate
        // the activity between the start and the result.
        return camera;
    }

    /** Takes a picture with the camera for a photo button. */
    private static void takePhoto(FormActivity form, View photoButton) throws Exception {
        // The result carries no data, so the app has to find the picture at the path it asked for.
        Shadows.shadowOf(form).receiveResult(startCamera(form, photoButton), Activity.RESULT_OK, null);
    }

    /** Signs in the signature dialog of a Draw question and saves it. */
    private static void sign(Activity form, int position) {
        // Child 1, 0 of a Draw question is its sign button; the dialog's getsign button stores the
        // drawing.
        child(question(form, position), 1, 0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.getsign).performClick();
    }

    private static void selectScreen(FormActivity form, int position) {
        ((Spinner) form.findViewById(R.id.screenSpinner)).setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    private static void saveScreen(FormActivity form) {
        // Clearing earlier toasts makes the latest toast after the click come from this save.
        ShadowToast.reset();
        form.findViewById(R.id.saveFormScreenButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void saveForm(final FormActivity form) throws Exception {
        form.findViewById(R.id.saveFormButton).performClick();
        // A saved form finishes its activity, so finishing is taken as the sign that the save is
        // done.
        waitUntil("the form to be saved", () -> form.isFinishing());
    }

    /** The response the form screen is filling in (the newest one). */
    private static SubscriberFormResponse newestResponse() {
        // Keeps the response with the highest local id among the user's recent ones; returns null
        // when there are none.
        SubscriberFormResponse newest = null;
        for (SubscriberFormResponse response : OnSightDbRepository.getInstance().getRecentFormResponsesByUser(AppSession.getInstance().getCurrentUser())) {
            newest = newest == null || response.id > newest.id ? response : newest;
        }
        return newest;
    }

    /** The stored answer of a response for a question, option, product and row; null when none. */
    private static SubscriberFormQuestionResponse answer(SubscriberFormResponse response, long question, long option, long product, long row) {
        // A probe answer carrying only the slot fields: subscriber, question, option, product and
        // row.
        SubscriberFormQuestionResponse slot = new SubscriberFormQuestionResponse();
        slot.subscriberId = response.subscriberId;
        slot.formQuestionId = question;
        slot.formQuestionOptionId = option;
        slot.productId = product;
        slot.rowId = row;
        // contains and indexOf use equals, so a stored answer is found when equals matches it to
        // the probe; the first match is returned.
        List<SubscriberFormQuestionResponse> answers = response.getFormQuestionResponses();
        return answers.contains(slot) ? answers.get(answers.indexOf(slot)) : null;
    }

    /** The queued uploads of this type for this record. */
    private static int queued(int type, long id) {
        int count = 0;
        for (SyncQueue item : OnSightDbRepository.getInstance().getSyncQueueData()) {
            // Counts queue items with both this record type and this local record id.
            count += item.type == type && item.objectId == id ? 1 : 0;
        }
        return count;
    }

    private void putQuestion(long objectId, String key, Object value) {
        // Reads the question from the test API, sets one property and puts it back, so the next
        // download serves the change. A Boolean is set as such; any other value is cast to Number
        // and throws if it is not one.
        JsonObject question = api.find("FormQuestion", objectId);
        if (value instanceof Boolean) {
            question.addProperty(key, (Boolean) value);
        } else {
            question.addProperty(key, (Number) value);
        }
        api.put("FormQuestion", question);
    }

    @Test
    public void theFormsListOpensAFormAndAsksForTheAccountOfAFormThatNeedsOne() throws Exception {
        // Two copies of Store Audit are added: 10002, which requires a customer, and 10003, which
        // is Inactive.
        JsonObject visit = api.find("Form", STORE_AUDIT);
        visit.addProperty("objectId", 10002);
        visit.addProperty("name", "Account visit");
        visit.addProperty("requiresCustomer", true);
        api.put("Form", visit);
        JsonObject old = api.find("Form", STORE_AUDIT);
        old.addProperty("objectId", 10003);
        old.addProperty("name", "Old audit");
        old.addProperty("status", "Inactive");
        api.put("Form", old);
        FormsListActivity list = openFormsList();

        assertEquals(View.GONE, list.findViewById(R.id.formsSplashImageFragment).getVisibility());
        GridView forms = (GridView) list.findViewById(R.id.formsGridView);
        // Two rows means the inactive copy is left out of the list.
        assertEquals(2, forms.getAdapter().getCount());
        assertEquals("Account visit", text(row(list, R.id.formsGridView, 0).findViewById(R.id.formName)));
        assertEquals("Store Audit", text(row(list, R.id.formsGridView, 1).findViewById(R.id.formName)));

        Intent audit = tap(list, R.id.formsGridView, 1);
        assertEquals(FormActivity.class.getName(), audit.getComponent().getClassName());
        // Mode 1 is a new form, as opposed to mode 2 for viewing a saved response (see the
        // completed-forms tap below).
        assertEquals(1, audit.getIntExtra("mode", 0));
        assertEquals(STORE_AUDIT, audit.getLongExtra("formId", 0));
        assertEquals("", audit.getStringExtra("accountId"));

        // The account comes first, then the form with the account's contacts
        assertNull(tap(list, R.id.formsGridView, 0));
        ListView accounts = (ListView) shownDialog().findViewById(R.id.accountSelectListView);
        // The account is found by its unique id rather than a fixed position, so the test does not
        // depend on the order of the list.
        int acme = 0;
        while (!((SubscriberAccount) accounts.getAdapter().getItem(acme)).uniqueId.equals("acc-6001-acme")) {
            acme++;
        }
        accounts.performItemClick(accounts.getAdapter().getView(acme, null, accounts), acme, accounts.getAdapter().getItemId(acme));
        Intent withAccount = nextScreen(list);
        assertEquals(10002, withAccount.getLongExtra("formId", 0));
        assertEquals("acc-6001-acme", withAccount.getStringExtra("accountId"));
        final FormActivity form = (FormActivity) open(withAccount).get();
        // The contact spinner gets its adapter later, so the test waits for it before checking
        // visibility and the selected contact.
        waitUntil("the contacts", () -> ((Spinner) form.findViewById(R.id.formContactSpinner)).getAdapter() != null);
        assertEquals(View.VISIBLE, form.findViewById(R.id.formContactContainer).getVisibility());
        // The first contact of the chosen account, 6101, is selected by default.
        assertEquals(6101, ((Contact) ((Spinner) form.findViewById(R.id.formContactSpinner)).getSelectedItem()).objectId);
    }

    @Test
    public void withoutFormsTheListShowsItsSplashAndItsButtonChecksOut() throws Exception {
        // With the only seeded form made Inactive, the list has no forms and shows its splash
        // image.
        JsonObject audit = api.find("Form", STORE_AUDIT);
        audit.addProperty("status", "Inactive");
        api.put("Form", audit);
        LoginActivity login = loginAndDownload();
        // A local check-in plus the two device preferences naming it and its customer put the user
        // in a checked-in state before the list opens.
        CustomerCheckIn checkIn = new CustomerCheckIn(OnSightApiStandIn.SUBSCRIBER_ID, 6001, "acc-6001-acme", OnSightApiStandIn.REP_USER_ID,
                "check-in-1", "-33.9,18.4", "2026-01-06T09:00:00", "", "2026-01-06T09:00:00", "2026-01-06T09:00:00");
        OnSightDbRepository.getInstance().insertOrUpdateCustomerCheckIn(checkIn);
        RuntimeEnvironment.getApplication().getSharedPreferences(Variables.DEVICE_FILENAME, 0).edit()
                .putString(Variables.CHECK_IN_UNIQUE_KEY, "check-in-1").putString(Variables.CHECK_IN_CUSTOMER_KEY, "Acme Traders").commit();
        // A location fix is broadcast to LocationReceiver and the looper idled so the receiver
        // runs before the screen opens.
        Location fix = new Location("fused");
        fix.setLatitude(-33.92);
        fix.setLongitude(18.42);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(), LocationReceiver.class)
                .putExtra("com.google.android.location.LOCATION", fix));
        ShadowLooper.idleMainLooper();

        HomeActivity home = openHome(login);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.forms));
        final FormsListActivity list = (FormsListActivity) open(nextScreen(home)).get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.formsSplashImageFragment).getVisibility());

        final Button checkOut = (Button) list.findViewById(R.id.checkInButtonForms);
        assertEquals(list.getString(R.string.checkOutButtonText), text(checkOut));
        checkOut.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation message is built from the customer name held in the device preferences.
        assertEquals(list.getString(R.string.checkedInToCustomerMessage, "Acme Traders"), Shadows.shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The check-out finishes in the background; the button text turning back to check-in marks
        // its end.
        waitUntil("the check-out", () -> text(checkOut).equals(list.getString(R.string.checkInButtonText)));
        assertFalse(OnSightDbRepository.getInstance().getCustomerCheckInByUniqueId("check-in-1").checkOutDate.isEmpty());
        // Checking out stores a check-out date and sends exactly one update of the check-in to the
        // server.
        assertEquals(1, requests("PUT CustomerCheckIn").size());
    }

    @Test
    public void aFormWithEveryQuestionTypeIsFilledSavedUploadedAndReadBackInViewMode() throws Exception {
        // The product number boxes answer with a drop down
        JsonObject units = api.find("FormQuestionOption", 10322);
        units.addProperty("questionOptionType", "DropDown");
        units.addProperty("value", "Few|Many");
        api.put("FormQuestionOption", units);
        FormActivity form = openStoreAudit().get();

        // The first screen: Text, TextArea, Number, Date, DropDown, MultipleAnswer, NumberBoxes, Photo, Draw, Table
        type(child(question(form, 1), 1), "Jane Smith");
        type(child(question(form, 2), 1), "All in order");
        type(child(question(form, 3), 1), "4");
        pickDate(child(question(form, 4), 1), 2026, 2, 5);
        ((Spinner) child(question(form, 5), 1)).setSelection(2);
        ((CheckBox) child(question(form, 6), 1, 0)).setChecked(true);
        ((CheckBox) child(question(form, 6), 1, 2)).setChecked(true);
        // Child 1, 1 of the number boxes question holds one EditText per box; indexes 0 and 1 are
        // the first two boxes.
        type(child(question(form, 7), 1, 1, 0), "12");
        type(child(question(form, 7), 1, 1, 1), "30");
        takePhoto(form, child(question(form, 8), 1));
        // Each taken photo adds a row to the question at child 2 onwards; child 1 of that row,
        // then child 1 again, is its caption field.
        type(child(question(form, 8), 2, 1, 1), "Front display");
        sign(form, 9);
        // Path to the first data row of the table question; cell 0 is a number, 1 a drop down, 2 a
        // date and 3 text.
        TableRow aisle1 = (TableRow) child(question(form, 10), 2, 1, 0, 1);
        type(aisle1.getChildAt(0), "5");
        ((Spinner) aisle1.getChildAt(1)).setSelection(2);
        // Month 1 is February, so this cell shows and stores "20 Feb 2026", a different format
        // from the date question.
        pickDate(aisle1.getChildAt(2), 2026, 1, 20);
        type(aisle1.getChildAt(3), "Clean");
        saveScreen(form);
        assertEquals(form.getString(R.string.FormScreenSaved), ShadowToast.getTextOfLatestToast());

        // The second screen: ProductTable, ProductSelectList, ProductNumberBoxes, ProductDropDown on the soft drinks
        selectScreen(form, 1);
        TableRow firstProduct = (TableRow) child(question(form, 1), 2, 1, 0, 1);
        type(firstProduct.getChildAt(0), "6");
        type(firstProduct.getChildAt(1), "1.99");
        ((CheckBox) child(question(form, 2), 2, 0)).setChecked(true);
        ((Spinner) child(question(form, 3), 2, 1, 0)).setSelection(1);
        ((Spinner) child(question(form, 4), 2, 1)).setSelection(1);
        saveForm(form);

        // Posted with its answers, then the photo and the drawing
        SubscriberFormResponse saved = newestResponse();
        // A positive object id means the server accepted the response and its id was stored
        // locally.
        assertTrue(saved.objectId > 0);
        assertEquals(STORE_AUDIT, api.find("FormResponse", saved.objectId).get("formId").getAsLong());
        // Counts the answers posted under this response's server id; it must equal the local
        // answer count.
        int posted = 0;
        for (JsonObject answer : api.records("FormQuestionResponse")) {
            posted += answer.get("formResponseId").getAsLong() == saved.objectId ? 1 : 0;
        }
        assertEquals(saved.getFormQuestionResponses().size(), posted);
        // Two photo posts: the camera picture and the signature drawing.
        assertEquals(2, requests("POST formphoto").size());
        SubscriberFormQuestionResponse photo = answer(saved, 10208, 10313, 0, 0);
        // After upload, the photo answer's value is a URL on the API's base URL, and the file
        // named after its last "/" was received.
        assertTrue(photo.optionValue.startsWith(api.baseUrl()));
        assertNotNull(api.file(photo.optionValue.substring(photo.optionValue.lastIndexOf('/') + 1)));
        assertEquals("Front display", photo.optionData);
        assertEquals("2026-03-05T00:00:00", answer(saved, 10204, 10304, 0, 0).optionValue);
        assertEquals("Fair", answer(saved, 10210, 10316, 0, 10401).optionValue);
        assertEquals("Few", answer(saved, 10213, 10322, 2004, 0).optionValue);

        // Read back the same, read only; leaving the screen changes nothing
        FormsListActivity list = (FormsListActivity) open(nextScreen(form)).get();
        Intent view = tap(list, R.id.completedFormsGridView, 0);
        assertEquals(2, view.getIntExtra("mode", 0));
        ActivityController<FormActivity> viewing = openForm(view);
        form = viewing.get();
        assertEquals(View.GONE, form.findViewById(R.id.saveFormButton).getVisibility());
        assertEquals("Jane Smith", text(child(question(form, 1), 1)));
        assertFalse(child(question(form, 1), 1).isEnabled());
        assertEquals("All in order", text(child(question(form, 2), 1)));
        assertEquals("4", text(child(question(form, 3), 1)));
        assertEquals("2026-03-05", text(child(question(form, 4), 1)));
        assertEquals("Good", ((Spinner) child(question(form, 5), 1)).getSelectedItem().toString());
        assertTrue(((CheckBox) child(question(form, 6), 1, 0)).isChecked());
        assertFalse(((CheckBox) child(question(form, 6), 1, 1)).isChecked());
        assertTrue(((CheckBox) child(question(form, 6), 1, 2)).isChecked());
        assertEquals("12", text(child(question(form, 7), 1, 1, 0)));
        assertEquals("30", text(child(question(form, 7), 1, 1, 1)));
        // In view mode the photo button is hidden, while the caption still shows.
        assertEquals(View.GONE, child(question(form, 8), 1).getVisibility());
        assertEquals("Front display", text(child(question(form, 8), 2, 1, 1)));
        // The Draw question has three children in view mode.
        assertEquals(3, question(form, 9).getChildCount());
        aisle1 = (TableRow) child(question(form, 10), 2, 1, 0, 1);
        assertEquals("5", text(aisle1.getChildAt(0)));
        assertEquals("Fair", ((Spinner) aisle1.getChildAt(1)).getSelectedItem().toString());
        assertEquals("20 Feb 2026", text(aisle1.getChildAt(2)));
        assertEquals("Clean", text(aisle1.getChildAt(3)));
        // Saving instance state of a view-mode screen must not add or rewrite answers; the photo
        // keeps its uploaded URL.
        int answers = saved.getFormQuestionResponses().size();
        viewing.saveInstanceState(new Bundle());
        saved = newestResponse();
        assertEquals(answers, saved.getFormQuestionResponses().size());
        assertEquals(photo.optionValue, answer(saved, 10208, 10313, 0, 0).optionValue);

        selectScreen(form, 1);
        firstProduct = (TableRow) child(question(form, 1), 2, 1, 0, 1);
        assertEquals("6", text(firstProduct.getChildAt(0)));
        assertEquals("1.99", text(firstProduct.getChildAt(1)));
        assertTrue(((CheckBox) child(question(form, 2), 2, 0)).isChecked());
        assertFalse(((CheckBox) child(question(form, 2), 2, 1)).isChecked());
        assertEquals("Few", ((Spinner) child(question(form, 3), 2, 1, 0)).getSelectedItem().toString());
        assertEquals("Cola Classic 1L", ((Spinner) child(question(form, 4), 2, 1)).getSelectedItem().toString());
    }

    @Test
    public void photosAndDrawingsJoinTheirQuestions() throws Exception {
        // The table's notes column takes a photo; a second Draw question follows the table
        JsonObject notes = api.find("FormQuestionOption", 10318);
        // The table's notes column becomes a photo cell, and Draw question 10209 with its option
        // 10314 is copied to 10215 and 10324 at position 11, so a second drawing follows the
        // table.
        notes.addProperty("questionOptionType", "Photo");
        api.put("FormQuestionOption", notes);
        JsonObject draw = api.find("FormQuestion", 10209);
        draw.addProperty("objectId", 10215);
        draw.addProperty("position", 11);
        api.put("FormQuestion", draw);
        JsonObject drawOption = api.find("FormQuestionOption", 10314);
        drawOption.addProperty("objectId", 10324);
        drawOption.addProperty("formQuestionId", 10215);
        api.put("FormQuestionOption", drawOption);
        ActivityController<FormActivity> controller = openStoreAudit();
        FormActivity form = controller.get();
        type(child(question(form, 1), 1), "Jane Smith");

        takePhoto(form, child(question(form, 8), 1));
        type(child(question(form, 8), 2, 1, 1), "Front display");
        // Cell 3 of the first table row is now an ImageButton; a taken photo is recorded in its
        // photoUrl tag.
        ImageButton cell = (ImageButton) child(question(form, 10), 2, 1, 0, 1, 3);
        takePhoto(form, cell);
        assertNotNull(cell.getTag(R.id.photoUrl));
        sign(form, 9);
        // After signing, the drawing's image view at child 1, 1 is shown.
        assertEquals(View.VISIBLE, child(question(form, 9), 1, 1).getVisibility());
        // Each drawing's image opens the signature for its own question
        child(question(form, 11), 1, 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.getsign).performClick();
        assertNotNull(child(question(form, 11), 1, 0).getTag(R.id.drawUrl));

        // The camera app takes the memory: the form is recreated and the second photo joins it then
        Intent camera = startCamera(form, child(question(form, 8), 1));
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        form = Robolectric.buildActivity(FormActivity.class, form.getIntent()).setup(state).get();
        waitForQuestions(form);
        Shadows.shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        // Four children: the question's first two children plus one row per photo, at indexes 2
        // and 3, with the earlier caption kept.
        assertEquals(4, question(form, 8).getChildCount());
        assertEquals("Front display", text(child(question(form, 8), 2, 1, 1)));
        type(child(question(form, 8), 3, 1, 1), "Back shelf");
        saveScreen(form);
        assertEquals(form.getString(R.string.FormScreenSaved), ShadowToast.getTextOfLatestToast());

        SubscriberFormResponse response = newestResponse();
        // The row field tells photos of one question apart: the first photo is row 0 and the
        // second row 1.
        assertEquals("Front display", answer(response, 10208, 10313, 0, 0).optionData);
        assertEquals("Back shelf", answer(response, 10208, 10313, 0, 1).optionData);
        String drawing = answer(response, 10209, 10314, 0, 0).optionValue;
        // Drawings are stored as .png files under AssetDestinationPath, and the answer holds the
        // file name relative to it; the table cell photo is stored the same way.
        assertTrue(drawing.endsWith(".png"));
        assertTrue(new File(AppConfiguration.getInstance().AssetDestinationPath, drawing).exists());
        String cellPhoto = answer(response, 10210, 10318, 0, 10401).optionValue;
        assertTrue(new File(AppConfiguration.getInstance().AssetDestinationPath, cellPhoto).exists());

        // Deleting the first photo leaves the second as the only one stored
        child(question(form, 8), 2, 2).performClick();
        saveScreen(form);
        response = newestResponse();
        assertEquals("Back shelf", answer(response, 10208, 10313, 0, 0).optionData);
        assertNull(answer(response, 10208, 10313, 0, 1));
    }

    @Test
    public void aFailedUploadIsResubmittedFromTheListAndTurnsUploaded() throws Exception {
        FormActivity form = openStoreAudit().get();
        type(child(question(form, 1), 1), "Jane Smith");
        // The post of the form response fails once, so the save keeps it local with object id 0
        // and one queued upload.
        api.failNext("FormResponse", 500);
        saveForm(form);
        final SubscriberFormResponse failed = newestResponse();
        assertEquals(0, failed.objectId);
        assertEquals(1, queued(SyncRecordType.FormResponse.getValue(), failed.id));

        final FormsListActivity list = (FormsListActivity) open(nextScreen(form)).get();
        View row = row(list, R.id.completedFormsGridView, 0);
        Button submit = (Button) row.findViewById(R.id.formStatusButton);
        // An unsent response's row offers an enabled Submit button.
        assertEquals(list.getString(R.string.Submit), text(submit));
        assertTrue(submit.isEnabled());

        // A failing resubmit keeps the one queued upload
        api.failNext("FormResponse", 500);
        submit.performClick();
        waitUntil("the failed resubmit", () -> list.getString(R.string.errorUploadQueuedRetry).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, queued(SyncRecordType.FormResponse.getValue(), failed.id));

        // Clearing the recorded requests makes the post count below cover only the successful
        // resubmit.
        api.clearRequests();
        final GridView completed = (GridView) list.findViewById(R.id.completedFormsGridView);
        // The adapter's item is kept to detect when the row is replaced by the stored response
        // after the upload's broadcast.
        final Object shownBefore = completed.getAdapter().getItem(0);
        submit.performClick();
        // The upload's broadcast puts the stored response in the row
        waitUntil("the row to turn uploaded", () -> completed.getAdapter().getItem(0) != shownBefore
                && ((SubscriberFormResponse) completed.getAdapter().getItem(0)).objectId > 0);
        assertEquals(1, requests("POST FormResponse").size());
        row = row(list, R.id.completedFormsGridView, 0);
        assertEquals(list.getString(R.string.Submitted), text(row.findViewById(R.id.formStatusButton)));
        // Once uploaded, the row reads Submitted and its button is disabled.
        assertFalse(row.findViewById(R.id.formStatusButton).isEnabled());
        assertNotNull(api.findByUniqueId("FormResponse", failed.uniqueId));
    }

    @Test
    public void requiredQuestionsAreCheckedByTypeAndNothingIsStoredUntilTheyPass() throws Exception {
        // Questions 1 to 5 and 7 to 9 of the first screen, plus 10214 on the second screen, are
        // made required; 10206 is left optional.
        for (long question : new long[]{10201, 10202, 10203, 10204, 10205, 10207, 10208, 10209, 10214}) {
            putQuestion(question, "required", true);
        }
        FormActivity form = openStoreAudit().get();
        String enterValue = form.getString(R.string.errorEnterValue);

        // Each save reports only the first failing question in screen order, so each fix reveals
        // the next error.
        saveScreen(form);
        assertEquals(enterValue, ((EditText) child(question(form, 1), 1)).getError().toString());
        assertTrue(newestResponse().getFormQuestionResponses().isEmpty());
        type(child(question(form, 1), 1), "Jane Smith");
        saveScreen(form);
        assertEquals(enterValue, ((EditText) child(question(form, 2), 1)).getError().toString());
        type(child(question(form, 2), 1), "All in order");
        saveScreen(form);
        assertEquals(enterValue, ((EditText) child(question(form, 3), 1)).getError().toString());
        type(child(question(form, 3), 1), "4");
        saveScreen(form);
        // A date button without a date gets errorChooseValidDate on the button itself.
        assertEquals(form.getString(R.string.errorChooseValidDate), ((Button) child(question(form, 4), 1)).getError().toString());
        pickDate(child(question(form, 4), 1), 2026, 2, 5);
        saveScreen(form);
        // An unchosen required drop down is reported by a ChooseOption toast rather than a field
        // error.
        assertEquals(form.getString(R.string.ChooseOption), ShadowToast.getTextOfLatestToast());
        ((Spinner) child(question(form, 5), 1)).setSelection(1);
        type(child(question(form, 7), 1, 1, 0), "12");
        saveScreen(form);
        // In the number boxes each empty box is checked on its own: the filled first box has no
        // error and the empty second one does.
        assertNull(((EditText) child(question(form, 7), 1, 1, 0)).getError());
        assertEquals(enterValue, ((EditText) child(question(form, 7), 1, 1, 1)).getError().toString());
        type(child(question(form, 7), 1, 1, 1), "30");
        saveScreen(form);
        assertEquals(form.getString(R.string.errorPleaseChooseImage), ((Button) child(question(form, 8), 1)).getError().toString());
        takePhoto(form, child(question(form, 8), 1));
        saveScreen(form);
        assertEquals(form.getString(R.string.errorPleaseSign), ((Button) child(question(form, 9), 1, 0)).getError().toString());
        // Nothing is stored while any required question on the screen fails, even after several of
        // them were answered.
        assertTrue(newestResponse().getFormQuestionResponses().isEmpty());
        sign(form, 9);
        saveScreen(form);
        assertEquals(form.getString(R.string.FormScreenSaved), ShadowToast.getTextOfLatestToast());
        assertFalse(newestResponse().getFormQuestionResponses().isEmpty());

        // The product drop down on the second screen stops the form; the saved photo and drawing still count
        selectScreen(form, 1);
        ShadowToast.reset();
        // Saving the whole form on the second screen is refused by the empty required product drop
        // down, and the activity stays open.
        form.findViewById(R.id.saveFormButton).performClick();
        waitUntil("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(form.getString(R.string.ChooseOption), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        selectScreen(form, 0);
        // Going back to the first screen and saving it passes, so the photo and drawing saved
        // earlier still count as answered.
        saveScreen(form);
        assertEquals(form.getString(R.string.FormScreenSaved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachQuestionIsReadFromThePlaceOfItsPosition() throws Exception {
        // Swapping the positions of questions 10201 and 10202 makes 10202 show first.
        putQuestion(10201, "position", 2);
        putQuestion(10202, "position", 1);
        FormActivity form = openStoreAudit().get();

        // Labels are numbered by shown position, while each answer is stored under the question id
        // of its own view.
        assertEquals("1. General remarks", text(child(question(form, 1), 0)));
        assertEquals("2. Store manager's name", text(child(question(form, 2), 0)));
        type(child(question(form, 1), 1), "All in order");
        type(child(question(form, 2), 1), "Jane Smith");
        saveScreen(form);

        SubscriberFormResponse response = newestResponse();
        assertEquals("Jane Smith", answer(response, 10201, 10301, 0, 0).optionValue);
        assertEquals("All in order", answer(response, 10202, 10302, 0, 0).optionValue);
    }

    @Test
    public void savingAgainKeepsOneAnswerPerSlotWithItsDateAcrossScreensAndTablePages() throws Exception {
        JsonObject product = api.find("Product", 2001);
        // Nine copies of product 2001, with ids 2101 to 2109, are added; with them the table holds
        // twelve products.
        for (int i = 1; i <= 9; i++) {
            product.addProperty("objectId", 2100 + i);
            product.addProperty("name", "Water 0" + i);
            api.put("Product", product);
        }
        FormActivity form = openStoreAudit().get();
        type(child(question(form, 1), 1), "Jane Smith");
        pickDate(child(question(form, 4), 1), 2026, 2, 5);
        TableRow aisle1 = (TableRow) child(question(form, 10), 2, 1, 0, 1);
        type(aisle1.getChildAt(0), "5");
        pickDate(aisle1.getChildAt(2), 2026, 1, 20);
        saveScreen(form);

        // The product table shows ten products a page
        selectScreen(form, 1);
        LinearLayout table = question(form, 1);
        type(child(table, 2, 1, 0, 1, 0), "6");
        // Ten products a page: the second page starts at 11 of 12, and its second row holds the
        // twelfth product, stored below as 2109.
        table.findViewById(R.id.loadNext).performClick();
        assertEquals("11", text(table.findViewById(R.id.textViewStart)));
        assertEquals("12", text(table.findViewById(R.id.textViewTotal)));
        type(child(table, 2, 1, 0, 2, 0), "8");
        table.findViewById(R.id.loadPrev).performClick();
        // A value typed on one table page is still shown after paging away and back.
        assertEquals("6", text(child(table, 2, 1, 0, 1, 0)));
        saveScreen(form);

        // Back on the first screen the dates are the chosen ones, and saving again changes no slot
        selectScreen(form, 0);
        // Dates come back from the selectedDateLocation tag as Calendar objects holding the picked
        // day.
        assertEquals(new GregorianCalendar(2026, 2, 5).getTime(), ((Calendar) child(question(form, 4), 1).getTag(R.id.selectedDateLocation)).getTime());
        aisle1 = (TableRow) child(question(form, 10), 2, 1, 0, 1);
        assertEquals(new GregorianCalendar(2026, 1, 20).getTime(), ((Calendar) aisle1.getChildAt(2).getTag(R.id.selectedDateLocation)).getTime());
        saveScreen(form);
        selectScreen(form, 1);
        saveScreen(form);

        SubscriberFormResponse response = newestResponse();
        List<SubscriberFormQuestionResponse> answers = response.getFormQuestionResponses();
        // indexOf returns the first equal element, so index i for every i means no two answers
        // share a slot after saving twice.
        for (int i = 0; i < answers.size(); i++) {
            assertEquals(i, answers.indexOf(answers.get(i)));
        }
        assertEquals("2026-03-05T00:00:00", answer(response, 10204, 10304, 0, 0).optionValue);
        // The table date cell keeps its shown text, while the date question stores an ISO-style
        // timestamp.
        assertEquals("20 Feb 2026", answer(response, 10210, 10317, 0, 10401).optionValue);
        assertEquals("6", answer(response, 10211, 10319, 2004, 0).optionValue);
        assertEquals("8", answer(response, 10211, 10319, 2109, 0).optionValue);
    }

    @Test
    public void aFormIsUploadedOnlineQueuedOfflineAndDroppedWhenLeftUnsaved() throws Exception {
        loginAndDownload();
        // Clearing requests and going offline make any later post count come only from this test's
        // save.
        api.clearRequests();
        goOffline();
        // From a scheduled activity, which waits for result 1342
        Intent scheduled = new Intent(RuntimeEnvironment.getApplication(), FormActivity.class)
                .putExtra("mode", 1).putExtra("formId", STORE_AUDIT).putExtra("accountId", "acc-6001-acme")
                .putExtra("scheduledActivityInstanceKey", "11001|1101|acc-6001-acme|2026-01-06");
        FormActivity form = openForm(scheduled).get();
        type(child(question(form, 1), 1), "Jane Smith");
        saveForm(form);
        // A form opened with a scheduled activity key sets result code 1342 when it is saved.
        assertEquals(1342, Shadows.shadowOf(form).getResultCode());
        SubscriberFormResponse queuedResponse = newestResponse();
        // Offline, the response is queued once and no post is made.
        assertEquals(1, queued(SyncRecordType.FormResponse.getValue(), queuedResponse.id));
        assertTrue(requests("POST FormResponse").isEmpty());

        // Left without saving: its response and answers go
        Intent plain = new Intent(scheduled);
        plain.removeExtra("scheduledActivityInstanceKey");
        ActivityController<FormActivity> left = openForm(plain);
        form = left.get();
        type(child(question(form, 1), 1), "Someone");
        // Saving a screen stores answers, but leaving with Back before saving the form deletes the
        // response, its answers and any queued upload.
        saveScreen(form);
        selectScreen(form, 1);
        SubscriberFormResponse unsaved = newestResponse();
        assertFalse(unsaved.getFormQuestionResponses().isEmpty());
        form.onBackPressed();
        left.pause().stop().destroy();
        assertNull(OnSightDbRepository.getInstance().getFormResponseByUniqueSessionId(unsaved.uniqueId));
        assertTrue(OnSightDbRepository.getInstance().getFormQuestionResponsesByLocalFormResponseId(unsaved.id).isEmpty());
        assertEquals(0, queued(SyncRecordType.FormResponse.getValue(), unsaved.id));
    }
}
