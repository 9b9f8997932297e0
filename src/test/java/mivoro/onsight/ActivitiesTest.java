/*
 * Robolectric tests that drive the scheduled-activity screens the way a user would, then check the
 * screens, the local database and the records the web API received. Activity, form and instance
 * records are first seeded or changed through api, then loginAndDownload pulls them into the app,
 * so any such change must come before that call. When a screen starts another screen, the test
 * reads the started intent with nextScreen, opens it itself and fills the form. It then hands the
 * form's result back with receiveResult and a pause/resume. openActivityList stores the list's
 * controller in listController for the later lifecycle calls.
 */
package mivoro.onsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.ScheduledActivityInstance;
import mivoro.onsight.services.AppSession;
import mivoro.onsight.stub.OnSightApiStandIn;

/**
 * Scheduled activities: the week's list from the menu, filling an activity's form from it,
 * completing an activity, the weekly cards and the stored-instance lists; then the rules they
 * rest on.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ActivitiesTest extends AppTestSupport {

    /**
     * Object ids of the seeded weekly visit and of its Store Audit form; key() and putActivity
     * both build on STORE_VISIT.
     */
    private static final long STORE_VISIT = 11001;
    private static final long STORE_AUDIT = 10001;
    /**
     * Computed once, when the class loads, from today's date, so every expectation follows the
     * current week; Joda's ISO week runs Monday to Sunday, so on a Sunday this is the Monday six
     * days earlier.
     */
    private static final LocalDate MONDAY = LocalDate.now().withDayOfWeek(DateTimeConstants.MONDAY);
    private static final LocalDate WEDNESDAY = MONDAY.plusDays(2);

    /**
     * Holds only the most recently opened list, so a test that opens the list twice can drive just
     * the second one's lifecycle.
     */
    private ActivityController<ActivityListActivity> listController;

    /**
     * Joins activity id, user id, account and ISO date with "|"; for a Monday of 2 March,
     * key(MONDAY, "acc-6001-acme") gives "11001|" + REP_USER_ID + "|acc-6001-acme|" followed by
     * that Monday as yyyy-MM-dd, the same layout the app's instances carry.
     */
    private static String key(LocalDate day, String account) {
        return STORE_VISIT + "|" + OnSightApiStandIn.REP_USER_ID + "|" + account + "|" + day;
    }

    /** Logs in and opens the activity list as the menu's "activities" item does. */
    private ActivityListActivity openActivityList() throws Exception {
        return openActivityList(openHome(loginAndDownload()));
    }

    private ActivityListActivity openActivityList(HomeActivity home) throws Exception {
        // Calls the handler directly with a fake menu item instead of opening the menu; the
        // assertion catches the item starting any screen other than the list.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.activities));
        Intent intent = nextScreen(home);
        assertEquals(ActivityListActivity.class.getName(), intent.getComponent().getClassName());
        listController = open(intent);
        final ActivityListActivity list = listController.get();
        // The grid's adapter is set only after the week has loaded, so rows() returns null until
        // then; the progress dialog must also be gone, or rows read now could still change.
        waitUntil("the week's activities", () -> rows(list) != null && !list.progressDialog.isShowing());
        return list;
    }

    private static ScheduledActivityInstancesListViewAdapter rows(ActivityListActivity list) {
        // The grid holds the sticky-headers wrapper, and unwrapping it gives the app's adapter,
        // which knows both headers and items; null means nothing has loaded yet.
        StickyGridHeadersBaseAdapterWrapper grid = (StickyGridHeadersBaseAdapterWrapper) ((GridView) list.findViewById(R.id.activityGrid)).getAdapter();
        return grid == null ? null : (ScheduledActivityInstancesListViewAdapter) grid.getWrappedAdapter();
    }

    private static View row(ActivityListActivity list, int position) {
        // A null convertView makes the adapter build a fresh row on each call, so the view is
        // never attached to the grid, but its click listeners are still the adapter's own.
        return rows(list).getView(position, null, (ViewGroup) list.findViewById(R.id.activityGrid));
    }

    private static String header(ActivityListActivity list, int position) {
        // Position here counts headers, one per day, not rows: header(list, 1) is the second day
        // shown.
        return text(rows(list).getHeaderView(position, null, (ViewGroup) list.findViewById(R.id.activityGrid)).findViewById(R.id.GridHeadLabel));
    }

    private static ScheduledActivityInstance instance(ActivityListActivity list, int position) {
        return (ScheduledActivityInstance) rows(list).getItem(position);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Opens the weekly cards by their intent and waits for the shown week's days. */
    private ActivityController<ActivityLandingActivity> openLanding(final int days) throws Exception {
        // Opened by an explicit intent rather than from the menu; the caller passes how many day
        // rows the week should produce.
        final ActivityController<ActivityLandingActivity> controller = open(new Intent(RuntimeEnvironment.getApplication(), ActivityLandingActivity.class));
        final TableLayout table = (TableLayout) controller.get().findViewById(R.id.main_table_view);
        // Waits for an exact row count, so a week that yields more or fewer days times out here
        // instead of failing later.
        waitUntil("the week's days", () -> table.getChildCount() == days && !controller.get().progressDialog.isShowing());
        return controller;
    }

    /** The card of an activity instance on the weekly cards. */
    private static ActivityFragment card(ActivityLandingActivity landing, String instanceKey) {
        // Returns null when no card was added for that instance key.
        return (ActivityFragment) landing.getFragmentManager().findFragmentByTag(instanceKey);
    }

    /** The block a tap on a card adds: a row per form, then the button that completes the activity. */
    private static LinearLayout formOptions(ActivityFragment card) {
        // The index comes from the card's layout order, so any change to that layout breaks this
        // and the lookups built on it.
        return (LinearLayout) ((LinearLayout) card.view).getChildAt(1);
    }

    /** What a form's row on a tapped card shows at its end: a button that opens the form, or the text Complete. */
    private static View formStatus(ActivityFragment card, int form) {
        // Goes from the form's row to its second child and takes that child's first view; child 0
        // of the row holds the form's name.
        return ((ViewGroup) ((ViewGroup) formOptions(card).getChildAt(form)).getChildAt(1)).getChildAt(0);
    }

    /** The title of a day on the weekly cards. */
    private static String dayTitle(ActivityLandingActivity landing, int position) {
        TableLayout table = (TableLayout) landing.findViewById(R.id.main_table_view);
        // Each day row's first child holds the day title as its first view.
        return text(((ViewGroup) ((ViewGroup) table.getChildAt(position)).getChildAt(0)).getChildAt(0));
    }

    /** A stored instance of the weekly visit to Acme Traders, as the web API sends it. */
    private static JsonObject storedVisit(long objectId, LocalDate day, boolean complete) {
        // The instanceKey comes from key(), so it matches the instance the app generates for that
        // day and account and can take its place; complete fills startedAt and completedAt with
        // times on that day, otherwise both are empty strings.
        JsonObject visit = new JsonObject();
        visit.addProperty("objectId", objectId);
        visit.addProperty("scheduledActivityId", STORE_VISIT);
        visit.addProperty("name", "Weekly Store Visit");
        visit.addProperty("status", "Active");
        visit.addProperty("userId", OnSightApiStandIn.REP_USER_ID);
        visit.addProperty("accountId", 6001);
        visit.addProperty("dueDate", day.toString());
        visit.addProperty("startTime", "08:00:00");
        visit.addProperty("endTime", "17:00:00");
        visit.addProperty("startedAt", complete ? day + "T09:00:00" : "");
        visit.addProperty("completedAt", complete ? day + "T10:00:00" : "");
        visit.addProperty("completedLocation", "");
        visit.addProperty("subscriberId", OnSightApiStandIn.SUBSCRIBER_ID);
        visit.addProperty("complete", complete);
        visit.addProperty("uniqueId", "sai-" + objectId);
        visit.addProperty("instanceKey", key(day, "acc-6001-acme"));
        visit.addProperty("createdAt", "2026-01-05T08:00:00");
        visit.addProperty("modifiedAt", "2026-01-10T09:00:00");
        return visit;
    }

    /** A copy of the weekly visit with these settings changed. */
    private void putActivity(long objectId, Object... settings) {
        // Takes the seeded visit's record, gives it a new objectId and stores it again; with
        // objectId equal to STORE_VISIT this edits the visit itself.
        JsonObject activity = api.find("ScheduledActivity", STORE_VISIT);
        activity.addProperty("objectId", objectId);
        // Settings come in name/value pairs: a String value is stored as a string and anything
        // else must be a Number. An odd count fails on settings[i + 1], and a value of another
        // type fails the cast.
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof String) {
                activity.addProperty((String) settings[i], (String) settings[i + 1]);
            } else {
                activity.addProperty((String) settings[i], (Number) settings[i + 1]);
            }
        }
        api.put("ScheduledActivity", activity);
        // A new activity also gets a form link copied from link 11101, with objectId + 100 and
        // pointing at the new activity; for example, 11002 gets link 11102, so it needs the same
        // form as the visit.
        if (objectId != STORE_VISIT) {
            JsonObject form = api.find("ScheduledActivityForm", 11101);
            form.addProperty("objectId", objectId + 100);
            form.addProperty("scheduledActivityId", objectId);
            api.put("ScheduledActivityForm", form);
        }
    }

    /** Fills the Store Audit form opened by this intent and saves it; returns the form screen. */
    private static FormActivity fillStoreAudit(Intent intent) throws Exception {
        // The intent is opened directly, not started from another screen, so the form runs even
        // when the caller only built the intent.
        final FormActivity form = (FormActivity) open(intent).get();
        final LinearLayout questions = (LinearLayout) form.findViewById(R.id.questionsContainer);
        waitUntil("the questions", () -> questions.getChildCount() > 0);
        ((EditText) ((ViewGroup) questions.getChildAt(0)).getChildAt(1)).setText("Jane Smith");
        form.findViewById(R.id.saveFormButton).performClick();
        // The form finishes itself after saving, so finishing marks both the saved record and the
        // result being set.
        waitUntil("the form to be saved", () -> form.isFinishing());
        return form;
    }

    /** The Store Audit form for an activity instance, as a scheduled activity opens it. */
    private static Intent storeAuditFor(String instanceKey, String account) {
        // These extras are the ones the list itself puts on the intent (checked in the second
        // test), so a form saved through this intent counts for that instance.
        return new Intent(RuntimeEnvironment.getApplication(), FormActivity.class).putExtra("mode", 1)
                .putExtra("formId", STORE_AUDIT).putExtra("accountId", account).putExtra("scheduledActivityInstanceKey", instanceKey);
    }

    @Test
    public void aWeeklyMondayAndWednesdayActivityShowsOnMondayAndWednesdayOfTheShownWeek() throws Exception {
        ActivityListActivity list = openActivityList();

        // The visit falls on Monday and Wednesday of the shown week, so there are two day headers
        // with two rows each, one per customer and in account order within each day.
        assertEquals(2, rows(list).getNumHeaders());
        assertEquals(MONDAY.toString(), header(list, 0));
        assertEquals(WEDNESDAY.toString(), header(list, 1));
        assertEquals(4, rows(list).getCount());
        assertEquals(key(MONDAY, "acc-6001-acme"), instance(list, 0).instanceKey);
        assertEquals(key(MONDAY, "acc-6002-bluesky"), instance(list, 1).instanceKey);
        assertEquals(key(WEDNESDAY, "acc-6001-acme"), instance(list, 2).instanceKey);
        assertEquals(key(WEDNESDAY, "acc-6002-bluesky"), instance(list, 3).instanceKey);
        View monday = row(list, 0);
        assertEquals("Weekly Store Visit", text(monday.findViewById(R.id.activityName)));
        assertEquals("Acme Traders", text(monday.findViewById(R.id.activityCustomerName)));
        // Scheduled-for text is the start and end times joined by "-", exactly as they come from
        // the record.
        assertEquals("08:00:00-17:00:00", text(monday.findViewById(R.id.activityScheduledFor)));
        assertEquals("Blue Sky Cafe", text(row(list, 3).findViewById(R.id.activityCustomerName)));
    }

    @Test
    public void theListOpensTheActivityFormWhoseResultRefreshesTheRowAndPagesWeeks() throws Exception {
        final ActivityListActivity list = openActivityList();

        row(list, 0).performClick();
        Intent intent = nextScreen(list);
        assertEquals(FormActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(STORE_AUDIT, intent.getLongExtra("formId", 0));
        assertEquals(key(MONDAY, "acc-6001-acme"), intent.getStringExtra("scheduledActivityInstanceKey"));
        assertEquals("acc-6001-acme", intent.getStringExtra("accountId"));
        FormActivity form = fillStoreAudit(intent);
        // Saving the form returns the list's FormCompleted code, which is what makes the list
        // refresh the row.
        assertEquals(ActivityListActivity.FormCompleted, Shadows.shadowOf(form).getResultCode());
        // Robolectric does not run the started screen for the caller, so the form's result is
        // delivered to the list by hand.
        Shadows.shadowOf(list).receiveResult(intent, Shadows.shadowOf(form).getResultCode(), Shadows.shadowOf(form).getResultIntent());
        // The pause and resume run the list's lifecycle callbacks before the row is read again.
        listController.pause().resume();
        // Once its form is saved, the row's instance is stored rather than virtual and carries a
        // start time.
        assertFalse(instance(list, 0).getIsVirtual());
        assertNotNull(instance(list, 0).startedAt);

        // Next appends the following week's two days after the current ones, so the headers go
        // from 2 to 4 and the new Monday is header 2.
        list.findViewById(R.id.activity_load_next).performClick();
        waitUntil("the next week", () -> rows(list).getNumHeaders() == 4);
        assertEquals(MONDAY.plusWeeks(1).toString(), header(list, 2));
        // Previous puts the earlier week in front, so its Monday becomes header 0; three weeks of
        // four rows make 12.
        list.findViewById(R.id.activity_load_previous).performClick();
        waitUntil("the previous week", () -> rows(list).getNumHeaders() == 6);
        assertEquals(MONDAY.minusWeeks(1).toString(), header(list, 0));
        assertEquals(12, rows(list).getCount());
    }

    @Test
    public void aCompletedActivityReachesTheWebApi() throws Exception {
        HomeActivity home = openHome(loginAndDownload());
        String monday = key(MONDAY, "acc-6001-acme");
        // The form is saved before the list opens, so the Monday instance already exists and has
        // its form done.
        fillStoreAudit(storeAuditFor(monday, "acc-6001-acme"));
        final ActivityListActivity list = openActivityList(home);
        // Requests are cleared so that only the completion's requests are counted below.
        api.clearRequests();

        row(list, 0).findViewById(R.id.completeActivity).performClick();
        waitUntil("the completion", () -> !requests("PUT ScheduledActivityInstance").isEmpty() && !list.progressDialog.isShowing());
        ScheduledActivityInstance done = OnSightDbRepository.getInstance().getScheduledActivityInstanceByInstanceKey(monday);
        assertTrue(done.complete);
        // A positive objectId shows the id from the web API's reply was stored back on the local
        // instance.
        assertTrue(done.objectId > 0);
        assertFalse(done.completedAt.isEmpty());
        JsonObject sent = api.findByUniqueId("ScheduledActivityInstance", done.uniqueId);
        assertTrue(sent.get("complete").getAsBoolean());
        assertEquals(monday, sent.get("instanceKey").getAsString());
        // The web API receives the numeric account id 6001, while the app keys the instance by its
        // account string.
        assertEquals(6001, sent.get("accountId").getAsLong());
    }

    @Test
    public void completingWithAFormMissingIsRefusedAndTheChooserShowsTheMissingForm() throws Exception {
        // A second form plus a second link to the visit means the activity now needs two forms, of
        // which only Store Audit gets filled.
        JsonObject shelfCheck = api.find("Form", STORE_AUDIT);
        shelfCheck.addProperty("objectId", 10002);
        shelfCheck.addProperty("name", "Shelf Check");
        api.put("Form", shelfCheck);
        JsonObject second = api.find("ScheduledActivityForm", 11101);
        second.addProperty("objectId", 11102);
        second.addProperty("formId", 10002);
        api.put("ScheduledActivityForm", second);
        HomeActivity home = openHome(loginAndDownload());
        String monday = key(MONDAY, "acc-6001-acme");
        fillStoreAudit(storeAuditFor(monday, "acc-6001-acme"));
        ActivityListActivity list = openActivityList(home);

        row(list, 0).performClick();
        // With more than one form, a tap opens a chooser dialog instead of a form screen.
        assertNull(nextScreen(list));
        ListView forms = (ListView) shownDialog().findViewById(R.id.scheduleActivityFormsList);
        assertEquals(2, forms.getAdapter().getCount());
        View audit = forms.getAdapter().getView(0, null, forms);
        assertEquals("Store Audit", text(audit.findViewById(R.id.formNameTextView)));
        assertEquals(list.getString(R.string.Completed), text(audit.findViewById(R.id.formStatusTextView)));
        View shelf = forms.getAdapter().getView(1, null, forms);
        assertEquals(list.getString(R.string.PendingCompletion), text(shelf.findViewById(R.id.formStatusTextView)));
        // The chooser is closed before trying to complete, so the toast below comes from the
        // complete button.
        shownDialog().findViewById(R.id.cancel).performClick();

        api.clearRequests();
        // Completing with a form still pending is refused: a toast, no local completion and no
        // PUT.
        row(list, 0).findViewById(R.id.completeActivity).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("pending forms"));
        assertFalse(OnSightDbRepository.getInstance().getScheduledActivityInstanceByInstanceKey(monday).complete);
        assertTrue(requests("PUT ScheduledActivityInstance").isEmpty());
    }

    @Test
    public void theWeeklyCardsShowTheDaysAndCompleteAnActivityThroughItsForm() throws Exception {
        loginAndDownload();
        ActivityController<ActivityLandingActivity> controller = openLanding(2);
        final ActivityLandingActivity landing = controller.get();
        // Day titles use the "dd MMMM" pattern, and the current day's title starts with "Today ",
        // which is removed before comparing.
        assertEquals(MONDAY.toString("dd MMMM"), dayTitle(landing, 0).replace("Today ", ""));
        assertEquals(WEDNESDAY.toString("dd MMMM"), dayTitle(landing, 1).replace("Today ", ""));
        String monday = key(MONDAY, "acc-6001-acme");
        final ActivityFragment card = card(landing, monday);
        assertEquals("Weekly Store Visit", text(card.view.findViewById(R.id.activityName)));
        assertEquals("Acme Traders", text(card.view.findViewById(R.id.activityCustomerName)));
        assertEquals("08:00:00-17:00:00", text(card.view.findViewById(R.id.activityDueTime)));
        assertNotNull(card(landing, key(WEDNESDAY, "acc-6002-bluesky")));

        card.view.performClick();
        assertEquals("Store Audit", text(((ViewGroup) ((ViewGroup) formOptions(card).getChildAt(0)).getChildAt(0)).getChildAt(0)));
        final Button complete = (Button) formOptions(card).getChildAt(1);
        // The complete button stays disabled until every form on the card is done.
        assertFalse(complete.isEnabled());
        formStatus(card, 0).performClick();
        Intent intent = nextScreen(landing);
        assertEquals(monday, intent.getStringExtra("scheduledActivityInstanceKey"));
        FormActivity form = fillStoreAudit(intent);
        Shadows.shadowOf(landing).receiveResult(intent, Shadows.shadowOf(form).getResultCode(), Shadows.shadowOf(form).getResultIntent());
        controller.pause().resume();
        // After the result and the resume, the form's row shows the Complete text instead of its
        // open button, and the same button object is now enabled.
        assertEquals(landing.getString(R.string.Complete), text(formStatus(card, 0)));
        assertTrue(complete.isEnabled());

        complete.performClick();
        // The button's own text turns to Completed once the completion has run.
        waitUntil("the completion", () -> text(complete).equals(landing.getString(R.string.Completed)) && !landing.progressDialog.isShowing());
        ScheduledActivityInstance done = OnSightDbRepository.getInstance().getScheduledActivityInstanceByInstanceKey(monday);
        assertTrue(done.complete);
        assertTrue(api.findByUniqueId("ScheduledActivityInstance", done.uniqueId).get("complete").getAsBoolean());
    }

    @Test
    public void theStoredInstanceListsOpenAnInstanceFormsAndCompleteItWhenItsFormsAreDone() throws Exception {
        // A stored Wednesday instance, not complete, is seeded before the download so the app
        // receives it.
        api.put("ScheduledActivityInstance", storedVisit(11201, WEDNESDAY, false));
        loginAndDownload();
        String monday = key(MONDAY, "acc-6001-acme");
        fillStoreAudit(storeAuditFor(monday, "acc-6001-acme"));

        ScheduledActivityListActivity stored = (ScheduledActivityListActivity) open(new Intent(RuntimeEnvironment.getApplication(), ScheduledActivityListActivity.class)).get();
        GridView pending = (GridView) stored.findViewById(R.id.sheduledActivitiesGridView);
        // Two pending instances: the Monday one created by saving its form, and the stored
        // Wednesday one.
        assertEquals(2, pending.getAdapter().getCount());
        View first = pending.getAdapter().getView(0, null, pending);
        assertEquals("Weekly Store Visit", text(first.findViewById(R.id.formName)));
        assertEquals("Acme Traders", text(first.findViewById(R.id.completedScheduledActivityCustomerName)));

        // The Wednesday visit's form is not filled in for it, so it can't be completed
        pending.performItemClick(pending.getAdapter().getView(1, null, pending), 1, pending.getAdapter().getItemId(1));
        Intent wednesdayForms = nextScreen(stored);
        assertEquals(key(WEDNESDAY, "acc-6001-acme"), wednesdayForms.getStringExtra("scheduledActivityInstanceKey"));
        ScheduledActivityFormsListActivity forms = (ScheduledActivityFormsListActivity) open(wednesdayForms).get();
        GridView formGrid = (GridView) forms.findViewById(R.id.sheduledActivitiesGridView);
        assertEquals(forms.getString(R.string.Incomplete), text(formGrid.getAdapter().getView(0, null, formGrid).findViewById(R.id.status)));
        // Wednesday's form is Incomplete, so its save button, which completes the instance, is
        // disabled.
        assertFalse(forms.findViewById(R.id.saveFormButton).isEnabled());

        pending.performItemClick(pending.getAdapter().getView(0, null, pending), 0, pending.getAdapter().getItemId(0));
        Intent mondayForms = nextScreen(stored);
        assertEquals(monday, mondayForms.getStringExtra("scheduledActivityInstanceKey"));
        final ScheduledActivityFormsListActivity done = (ScheduledActivityFormsListActivity) open(mondayForms).get();
        formGrid = (GridView) done.findViewById(R.id.sheduledActivitiesGridView);
        View audit = formGrid.getAdapter().getView(0, null, formGrid);
        assertEquals("Store Audit", text(audit.findViewById(R.id.formName)));
        assertEquals(done.getString(R.string.Completed), text(audit.findViewById(R.id.status)));
        assertTrue(done.findViewById(R.id.saveFormButton).isEnabled());
        // Completing Monday ends by starting the activity list, which the wait checks for.
        done.findViewById(R.id.saveFormButton).performClick();
        waitUntil("the activity list after the completion", () -> {
            Intent next = nextScreen(done);
            return next != null && next.getComponent().getClassName().equals(ActivityListActivity.class.getName());
        });
        ScheduledActivityInstance completed = OnSightDbRepository.getInstance().getScheduledActivityInstanceByInstanceKey(monday);
        assertTrue(completed.complete);
        assertTrue(api.findByUniqueId("ScheduledActivityInstance", completed.uniqueId).get("complete").getAsBoolean());

        // The stored Wednesday visit, never started here, is completed with a start time
        fillStoreAudit(storeAuditFor(key(WEDNESDAY, "acc-6001-acme"), "acc-6001-acme"));
        // The same intent is reused to reopen Wednesday's forms, now with its form saved.
        ScheduledActivityFormsListActivity wednesday = (ScheduledActivityFormsListActivity) open(wednesdayForms).get();
        wednesday.findViewById(R.id.saveFormButton).performClick();
        // The web API's record keeps id 11201, so the upload updates the stored instance rather
        // than adding a new one.
        waitUntil("the Wednesday visit's upload", () -> api.find("ScheduledActivityInstance", 11201).get("complete").getAsBoolean());
        // The start time is filled in even though the stored record arrived with an empty
        // startedAt.
        assertFalse(api.find("ScheduledActivityInstance", 11201).get("startedAt").getAsString().isEmpty());
    }

    @Test
    public void aWeekExpandsOneTimeAndWeeklyActivitiesOncePerCustomerAndAStoredInstanceWins() throws Exception {
        LocalDate thursday = MONDAY.plusDays(3);
        // Activity 11002 gets frequency 0, a start on Thursday and no customers; its expected key
        // carries NONE as the account and its accountId is 0.
        putActivity(11002, "frequency", 0, "startAt", thursday + "T00:00:00", "customers", "");
        // Activity 11003 has one customer and one customer group and is expected to appear just
        // once, for account 6001 on Monday plus four days.
        putActivity(11003, "daysOfWeek", 32, "customers", "6001|", "customerGroups", "8001|");
        // A completed stored Monday instance for the visit and account 6001 is seeded, so it
        // should replace the generated one.
        api.put("ScheduledActivityInstance", storedVisit(11201, MONDAY, true));
        loginAndDownload();

        // The range runs from the start of Monday to the start of Sunday.
        List<ScheduledActivityInstance> week = OnSightDbRepository.getInstance().getScheduledActivitiesByUserForCurrentWeek(
                AppSession.getInstance().getCurrentUser(), MONDAY.toDateTimeAtStartOfDay(), MONDAY.plusDays(6).toDateTimeAtStartOfDay());
        List<String> keys = new ArrayList<>();
        for (ScheduledActivityInstance instance : week) {
            keys.add(instance.instanceKey);
        }
        // The 11002 and 11003 keys are written out by hand in the same layout key() builds.
        assertEquals(Arrays.asList(key(MONDAY, "acc-6001-acme"), key(MONDAY, "acc-6002-bluesky"), key(WEDNESDAY, "acc-6001-acme"),
                key(WEDNESDAY, "acc-6002-bluesky"), "11002|1101|NONE|" + thursday, "11003|1101|acc-6001-acme|" + MONDAY.plusDays(4)), keys);
        // The stored instance keeps its objectId and completion, while generated ones have
        // objectId 0.
        assertEquals(11201, week.get(0).objectId);
        assertTrue(week.get(0).complete);
        assertEquals(0, week.get(1).objectId);
        assertEquals(0, week.get(4).accountId);
    }

    @Test
    public void aCardWhoseRuleIsAfterTheStartOpensItsFormOnlyOnceItHasStarted() throws Exception {
        // Both activities share the customer, frequency and completionRules; they differ only in
        // startTime: 00:00:00 has always passed today, and 23:59:59 has not, unless the test runs
        // in the day's last second.
        putActivity(11002, "frequency", 1, "startTime", "00:00:00", "endTime", "23:59:59", "completionRules", 2, "customers", "6001|");
        putActivity(11003, "frequency", 1, "startTime", "23:59:59", "endTime", "23:59:59", "completionRules", 2, "customers", "6001|");
        openHome(loginAndDownload());
        // Seven day rows are expected for these activities.
        ActivityLandingActivity landing = openLanding(7).get();
        // Today's key suffix for account 6001; the activity id goes in front.
        String today = "|1101|acc-6001-acme|" + LocalDate.now();

        ActivityFragment started = card(landing, "11002" + today);
        started.view.performClick();
        formStatus(started, 0).performClick();
        assertEquals(FormActivity.class.getName(), nextScreen(landing).getComponent().getClassName());

        ActivityFragment notStarted = card(landing, "11003" + today);
        notStarted.view.performClick();
        formStatus(notStarted, 0).performClick();
        // Before the start time no form screen opens, and the ErrorBeforeStartTime toast is shown
        // instead.
        assertNull(nextScreen(landing));
        assertEquals(landing.getString(R.string.ErrorBeforeStartTime), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWeeklyCardsShowEachDayOnceAfterAnEmptyWeekAndAReturn() throws Exception {
        // The visit ends at the start of Sunday, so the next week has no instances.
        putActivity(STORE_VISIT, "endAt", MONDAY.plusDays(6) + "T00:00:00");
        loginAndDownload();
        ActivityController<ActivityLandingActivity> controller = openLanding(2);
        final ActivityLandingActivity landing = controller.get();

        landing.findViewById(R.id.activity_load_next).performClick();
        // Waits until the same progress dialog has been shown twice, once for the first week and
        // once for the next, and is hidden again.
        waitUntil("the empty week", () -> Collections.frequency(ShadowDialog.getShownDialogs(), landing.progressDialog) == 2 && !landing.progressDialog.isShowing());
        controller.pause().resume();
        // A reload would show its progress at once
        Thread.sleep(500);
        // Waits out any reload the resume started before the rows are counted.
        waitUntil("any reload", () -> !landing.progressDialog.isShowing());
        // The empty week added no rows and the resume did not add the same days again, so the
        // table keeps its two days.
        assertEquals(2, ((TableLayout) landing.findViewById(R.id.main_table_view)).getChildCount());
    }
}
