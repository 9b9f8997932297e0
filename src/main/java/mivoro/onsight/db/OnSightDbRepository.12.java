package mivoro.onsight.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import mivoro.events.schedulewidget.DateRange;
import mivoro.events.schedulewidget.Event;
import mivoro.events.schedulewidget.FrequencyTypeEnum;
import mivoro.events.schedulewidget.Schedule;
import mivoro.onsight.models.DeletedEntity;
import mivoro.onsight.models.Document;
import mivoro.onsight.models.DocumentLine;
import mivoro.onsight.models.OrderHistory;
import mivoro.onsight.models.PersistedCart;
import mivoro.onsight.models.PersistedCartLine;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ProductCategory;
import mivoro.onsight.models.ProductTimedSetting;
import mivoro.onsight.models.ScheduledActivity;
import mivoro.onsight.models.ScheduledActivityForm;
import mivoro.onsight.models.ScheduledActivityInstance;
import mivoro.onsight.models.Subscriber;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.SubscriberForm;
import mivoro.onsight.models.SubscriberFormResponse;
import mivoro.onsight.models.User;
import mivoro.onsight.services.AppSession;

import org.joda.time.DateTime;
import org.joda.time.Interval;

/**
 * Local SQLite access for the app's tables. Most lookups key on the server object_id, while
 * deletes of carts and drafts use the local _id.
 */
public class OnSightDbRepository {

    //Cached date/time when the ProductTimedSetting was last updated
    private Date productTimedSettingLastUpdate;

    private static OnSightDbRepository instance;

    private SQLiteDatabase database;

    public SubscriberFormResponse createFormResponse(SubscriberFormResponse formResponse){
        long insertId = 0;
        ContentValues values = new ContentValues();
        values.put("object_id", formResponse.objectId);
        values.put("form_id", formResponse.formId);
        values.put("unique_id", formResponse.uniqueId);
        values.put("account_id", formResponse.accountId);
        values.put("contact_id", formResponse.contactId);
        values.put("subscriber_id", formResponse.subscriberId);
        values.put("created_by", formResponse.createdBy);
        values.put("modified_at", formResponse.modifiedAt);
        values.put("created_at", formResponse.createdAt);
        values.put("location", formResponse.location);
        values.put("scheduled_activity_instance_key", formResponse.scheduledActivityInstanceKey);

        try {
            // insertOrThrow raises SQLiteConstraintException on a uniqueness clash. The catch then
            // overwrites the row that has the same object_id instead of adding a second one.
            insertId = database.insertOrThrow("FormResponse", null,values);
        }
        catch (SQLiteConstraintException ex) {
            Cursor cursor = database.query("FormResponse",
                    FormResponseTable.Columns, "object_id = " + formResponse.objectId, null, null, null, null);
            if(cursor.moveToFirst())
            {
                cursor.close();
                insertId = database.update("FormResponse", values , "object_id = " + formResponse.objectId, null);
            }
        }

        // On the insert path this is the new row id. On the update path it is whatever update
        // returned, and it stays 0 when no row matched.
        formResponse.id = insertId;
        return formResponse;
    }

    public void deleteFormResponse(String uniqueId){
        //delete the response header, then its question responses
        String whereClause = "unique_id = ?";
        database.delete("FormResponse", whereClause, new String[]{String.valueOf(uniqueId)});

        whereClause = "unique_id = ?";
        database.delete("FormQuestionResponse", whereClause, new String[]{String.valueOf(uniqueId)});

    }

    /**
     * Insert or update a ProductTimedSetting record by object ID.
     */
    public void insertOrUpdateProductTimedSetting(long objectId, long productId, long subscriberId, String settingName, String createdAtDate, String modifiedAtDate, String value) {
        // capture local time that update was requested
        productTimedSettingLastUpdate = new Date();

        ContentValues values = new ContentValues();
        values.put("object_id", objectId);
        values.put("product_id", productId);
        values.put("subscriber_id", subscriberId);
        values.put("name", settingName);
        values.put("created_at", createdAtDate);
        values.put("modified_at", modifiedAtDate);
        values.put("value", value);

        Cursor cursor = null;
        try {
            database.insertOrThrow("ProductTimedSetting", null, values);
        }
        catch (SQLiteConstraintException ex) {
            cursor = database.query("ProductTimedSetting",
                    ProductTimedSettingTable.Columns, "object_id = " + objectId, null, null, null, null);
            if (cursor.moveToFirst()) {
                // Closed before the update. The finally block covers the path where no row was
                // found and the cursor is still open.
                cursor.close();
                database.update("ProductTimedSetting", values, "object_id = " + objectId, null);
            }
        }
        finally {
            // Ensure that the cursor, if it exists, is closed so as to not to leak resources!
            if (cursor != null && (!cursor.isClosed())) {
                cursor.close();
            }
        }
    }

    /**
     * Never returns null. An empty ProductTimedSetting means no row was found, and only the first
     * matching row is read.
     */
    public ProductTimedSetting getProductTimedSettingByProductObjectId(long productObjectId) {
        ProductTimedSetting productTimedSetting = new ProductTimedSetting();
        Cursor cursor = database.query("ProductTimedSetting",
                ProductTimedSettingTable.Columns, "product_id = " + productObjectId, null, null, null, null);
        if (cursor.moveToFirst()) {
            productTimedSetting = ProductTimedSetting.cursorToProductTimedSetting(cursor);
        }
        cursor.close();
        return productTimedSetting;
    }

    /**
     * Never returns null. An empty DeletedEntity means no row was found.
     */
    public DeletedEntity getDeletedEntityByObjectId(long objectId) {
        DeletedEntity deletedEntity = new DeletedEntity();
        Cursor cursor = database.query("DeletedEntity",
                DeletedEntityTable.Columns, "object_id = " + objectId, null, null, null, null);
        if (cursor.moveToFirst()) {
            deletedEntity = DeletedEntity.cursorToDeletedEntity(cursor);
        }
        cursor.close();
        return deletedEntity;
    }

    public Date getProductTimedSettingLastUpdated() {
        return productTimedSettingLastUpdate;
    }

    public void setProductTimedSettingLastUpdated(Date productTimedSettingLastUpdate){
        this.productTimedSettingLastUpdate = productTimedSettingLastUpdate;
    }

    public List<OrderHistory> getOrderHistoryByAccount(String accountUniqueId, long subscriberObjectId){
        List<OrderHistory> itemsList = new ArrayList<OrderHistory>();

        // Products ordered by the account within the subscriber's last 10 documents
        String sql = "" +
                "select p.Object_Id ,p.imagelocation,p.primaryImage,p.name,p.price, a.quantity,a.created_at\n" +
                " from DocumentLine as a   \n" +
                " join Product as p on p.Object_Id =a.product_id\n" +
                " join (\n" +
                "           select  b.product_id , max (b.created_at) As MaxDateTime\n" +
                "           from DocumentLine as b " +
                " where document_id in ( select  distinct object_id  from document " +
                " where subscriber_id = '" + subscriberObjectId + "'" +
                " order by created_at " +
                "  desc limit 10) \n" +
                "          group by b.product_id \n" +
                "  ) as c \n" +
                " join Document as d on d.Object_id = a.document_id \n" +
                " join Account as e on e.uniqueId = d.account_uniqueId \n" +
                " where e.uniqueId = ? and p.Type != 'Fee' \n" +
                " group by p.Object_Id, a.created_at  \n" +
                " order by a.created_at desc";


        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{String.valueOf(accountUniqueId)});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                OrderHistory orderHistory = OrderHistory.cursorToOrderHistory(cursor);
                itemsList.add(orderHistory);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null && (!cursor.isClosed())) {
                cursor.close();
            }

        }
        return itemsList;
    }

    /**
     * Never returns null. An empty Product means the object_id is unknown.
     */
    public Product getProductForOrderHistory(long productObjectId){
        Product product = new Product();
        String productQuery = "Select * From Product where object_id = "+productObjectId;
        Cursor cursor = database.rawQuery(productQuery,null);
        if(cursor.moveToFirst()){
            product = Product.cursorToProduct(cursor);
        }

        cursor.close();
        return product;

    }

    public ScheduledActivityInstance getScheduledActivityInstanceByInstanceKey(String instanceKey) throws Exception {

        Cursor cursor = database.query("ScheduledActivityInstance", ScheduledActivityInstanceTable.Columns, "instance_key = ?", new String[]{String.valueOf(instanceKey)}, null, null, null);
        ScheduledActivityInstance scheduledActivityInstance = null;
        if(cursor.moveToFirst())
        {
            scheduledActivityInstance = ScheduledActivityInstance.cursorToScheduledActivityInstance(cursor);
        }

        cursor.close();

        // Returns the stored row when one exists. Otherwise it returns a new instance built from
        // the key, which this method does not store.
        if(scheduledActivityInstance == null){
            scheduledActivityInstance = createScheduledActivityInstanceByKey(instanceKey);
        }

        return scheduledActivityInstance;


    }

    /**
     * Builds an unsaved instance (objectId 0) from its key alone, in the layout written by
     * createScheduledActivityInstances. Each call draws a new random uniqueId, so two calls with
     * the same key give different uniqueIds.
     */
    private ScheduledActivityInstance createScheduledActivityInstanceByKey(String instanceKey) {

        // key format: activityObjectId|userObjectId|accountUniqueId or NONE|dueDate
        String[] keyComponents = instanceKey.split("\\|");
        // The key must have at least four '|' parts, with numeric first and second parts.
        // Otherwise this throws ArrayIndexOutOfBoundsException or NumberFormatException.
        // "12|5|NONE|<due date>" gives activity 12, user 5, account 0.
        long scheduledActivityObjectId = Long.parseLong(keyComponents[0]);
        ScheduledActivity scheduledActivity = getScheduledActivityByObjectId(scheduledActivityObjectId);

        long userObjectId = Long.parseLong(keyComponents[1]);
        String dueDate = keyComponents[3];

        String accountUniqueId = keyComponents[2];
        long accountObjectId = 0L;

        if(!accountUniqueId.equals("NONE"))
        {
            SubscriberAccount subscriberAccount = getCustomerByUniqueId(accountUniqueId);
            accountObjectId = subscriberAccount.objectId;
        }

        ScheduledActivityInstance scheduledActivityInstance = new ScheduledActivityInstance();
        scheduledActivityInstance.accountId = accountObjectId;
        scheduledActivityInstance.complete = false;
        scheduledActivityInstance.createdAt = scheduledActivity.createdAt;
        scheduledActivityInstance.modifiedAt = scheduledActivity.modifiedAt;
        scheduledActivityInstance.dueDate = dueDate;
        scheduledActivityInstance.startTime = scheduledActivity.startTime;
        scheduledActivityInstance.endTime = scheduledActivity.endTime;
        scheduledActivityInstance.name = scheduledActivity.name;
        scheduledActivityInstance.status = "Active";
        scheduledActivityInstance.userId = userObjectId;
        scheduledActivityInstance.objectId = 0;
        scheduledActivityInstance.subscriberId = scheduledActivity.subscriberId;
        scheduledActivityInstance.instanceKey = instanceKey;
        scheduledActivityInstance.uniqueId = UUID.randomUUID().toString();
        scheduledActivityInstance.setScheduledActivity(scheduledActivity);

        return scheduledActivityInstance;
    }

    public List<DateTime> datesForActivityWithinRange(ScheduledActivity scheduledActivity, DateRange dateRange) throws Exception {
        List<DateTime> dates = new ArrayList<>();

        Event event = new Event();
        event.frequency = scheduledActivity.frequency;

        // A one-off activity only sets oneTimeOnlyEventDate and zeroes the repeat fields. Its
        // start and end window is left unset.
        if (event.getFrequencyTypeOptions() == FrequencyTypeEnum.None) {
            // one-off activity
            event.oneTimeOnlyEventDate = scheduledActivity.getStartAtDateTime();
            event.repeatInterval = 0;
            event.daysOfWeek = 0;
            event.monthlyInterval = 0;
        } else {
            event.daysOfWeek = scheduledActivity.daysOfWeek;
            event.repeatInterval = scheduledActivity.weeklyInterval;
            event.monthlyInterval = scheduledActivity.monthlyInterval;
            event.startDateTime = scheduledActivity.getStartAtDateTime();
            event.endDateTime = scheduledActivity.getEndAtDateTime();
        }

        Schedule schedule = new Schedule(event);
        dates.addAll(schedule.occurrences(dateRange));

        return dates;
    }

    public List<ScheduledActivityInstance> createScheduledActivityInstances(User user, ScheduledActivity scheduledActivity,
                                                                            final DateRange dateRange) throws Exception {
        List<ScheduledActivityInstance> scheduledActivityInstanceList = new ArrayList<>();

        // existing instances whose due date falls within the range, bounds included
        List<ScheduledActivityInstance> existingInstances = scheduledActivity.getActivityInstances();
        // Collections2.filter returns a lazy view, so the predicate runs while addAll copies the
        // matches into the list.
        scheduledActivityInstanceList.addAll(Collections2.filter(existingInstances, new Predicate<ScheduledActivityInstance>() {
            @Override
            public boolean apply(ScheduledActivityInstance existingInstance) {
                // Every existing instance's dueDate must parse as a DateTime, or the whole call
                // throws.
                DateTime dueDate = DateTime.parse(existingInstance.dueDate);
                // Joda Interval.contains is half-open, so it includes the start but excludes the
                // end instant. The extra equality checks make the end bound inclusive too.
                // DateTime.equals also compares zone and chronology, so a due date in another zone
                // only matches the end through contains. For a range from day 1 00:00 to day 8
                // 00:00, an instance due at day 8 00:00 is kept only by the endDateTime check.
                // Building the Interval throws if endDateTime is before startDateTime.
                return new Interval(dateRange.startDateTime.toInstant(), dateRange.endDateTime.toInstant()).contains(dueDate)
                        || dueDate.equals(dateRange.startDateTime)
                        || dueDate.equals(dateRange.endDateTime);
            }
        }));

        List<DateTime> dates = datesForActivityWithinRange(scheduledActivity, dateRange);

        if (scheduledActivity.hasCustomerAssignment()) {
            List<SubscriberAccount> activityCustomers = scheduledActivity.getAssignedToAllCustomers();
            // The customer filter uses the session's current user, while the generated instances
            // are stamped with the user argument.
            List<SubscriberAccount> userCustomers = AppSession.getInstance().getCurrentUser().getAssignedCustomers();

            for (SubscriberAccount subscriberAccount : activityCustomers) {
                // only customers assigned to the current user
                if (subscriberAccount.objectId == 0L || !userCustomers.contains(subscriberAccount)) {
                    continue;
                }

                for (DateTime date : dates) {
                    ScheduledActivityInstance scheduledActivityInstance = new ScheduledActivityInstance();
                    scheduledActivityInstance.accountId = subscriberAccount.objectId;
                    scheduledActivityInstance.complete = false;
                    scheduledActivityInstance.createdAt = scheduledActivity.createdAt;
                    scheduledActivityInstance.modifiedAt = scheduledActivity.modifiedAt;
                    scheduledActivityInstance.dueDate = date.toString("yyyy-MM-dd");
                    scheduledActivityInstance.startTime = scheduledActivity.startTime;
                    scheduledActivityInstance.endTime = scheduledActivity.endTime;
                    scheduledActivityInstance.name = scheduledActivity.name;
                    scheduledActivityInstance.status = "Active";
                    scheduledActivityInstance.userId = user.objectId;
                    scheduledActivityInstance.objectId = 0L;
                    scheduledActivityInstance.subscriberId = user.subscriberId;
                    // The key layout activityObjectId|userObjectId|accountUniqueId|yyyy-MM-dd must
                    // stay in step with createScheduledActivityInstanceByKey, which splits it on
                    // '|'.
                    scheduledActivityInstance.instanceKey = scheduledActivity.objectId + "|" + user.objectId + "|"
                            + subscriberAccount.uniqueId + "|" + date.toString("yyyy-MM-dd");
                    scheduledActivityInstance.uniqueId = UUID.randomUUID().toString();
                    scheduledActivityInstance.setScheduledActivity(scheduledActivity);

                    // Duplicates are detected with ScheduledActivityInstance.equals against the
                    // stored instances, not against other instances generated in this loop.
                    if (!existingInstances.contains(scheduledActivityInstance)) {
                        scheduledActivityInstanceList.add(scheduledActivityInstance);
                    }
                }
            }
        } else {
            for (DateTime date : dates) {
                ScheduledActivityInstance scheduledActivityInstance = new ScheduledActivityInstance();
                scheduledActivityInstance.accountId = 0L;
                scheduledActivityInstance.complete = false;
                scheduledActivityInstance.createdAt = scheduledActivity.createdAt;
                scheduledActivityInstance.modifiedAt = scheduledActivity.modifiedAt;
                scheduledActivityInstance.dueDate = date.toString("yyyy-MM-dd");
                scheduledActivityInstance.startTime = scheduledActivity.startTime;
                scheduledActivityInstance.endTime = scheduledActivity.endTime;
                scheduledActivityInstance.name = scheduledActivity.name;
                scheduledActivityInstance.status = "Active";
                scheduledActivityInstance.userId = user.objectId;
                scheduledActivityInstance.objectId = 0L;
                scheduledActivityInstance.subscriberId = user.subscriberId;
                // "NONE" stands in the account slot, and createScheduledActivityInstanceByKey
                // turns it back into accountId 0.
                scheduledActivityInstance.instanceKey = scheduledActivity.objectId + "|" + user.objectId + "|NONE|"
                        + date.toString("yyyy-MM-dd");
                scheduledActivityInstance.uniqueId = UUID.randomUUID().toString();
                scheduledActivityInstance.setScheduledActivity(scheduledActivity);

                if (!existingInstances.contains(scheduledActivityInstance)) {
                    scheduledActivityInstanceList.add(scheduledActivityInstance);
                }
            }
        }

        return scheduledActivityInstanceList;
    }

    public List<ScheduledActivity> getScheduledActivitiesBySubscriberObjectIdStartingAtPoint(long subscriberObjectId, DateTime startingPoint) {
        List<ScheduledActivity> scheduledActivityList = new ArrayList<>();

        // "%%" is the String.format escape that puts a literal "%Y-%m-%d" into the SQL. Only
        // Active activities are selected, ordered by start_at ascending.
        String selection = String.format("%s = %d and %s = 'Active' and STRFTIME('%%Y-%%m-%%d', %s) < '%s'",
                "subscriber_id", subscriberObjectId, "status", "start_at", startingPoint.toDate());

        Cursor cursor = database.query("ScheduledActivity", ScheduledActivityTable.Columns, selection, null, null, null, "start_at asc");

        cursor.moveToFirst();

        while(!cursor.isAfterLast())
        {
            ScheduledActivity scheduledActivity = ScheduledActivity.cursorToScheduledActivity(cursor);
            scheduledActivityList.add(scheduledActivity);
            cursor.moveToNext();
        }

        cursor.close();
        return scheduledActivityList;
    }

    public List<ScheduledActivityInstance> getScheduledActivitiesByUserForCurrentWeek(User user, DateTime dateRangeStart, DateTime dateRangeEnd) throws Exception {
        List<ScheduledActivityInstance> scheduledActivityInstanceList = new ArrayList<>();

        List<ScheduledActivity> scheduledActivityList = getScheduledActivitiesBySubscriberObjectIdStartingAtPoint(user.subscriberId, dateRangeStart);

        DateRange dateRange = new DateRange();
        dateRange.startDateTime = dateRangeStart;
        dateRange.endDateTime = dateRangeEnd;

        for (ScheduledActivity scheduledActivity : scheduledActivityList) {
            scheduledActivityInstanceList.addAll(createScheduledActivityInstances(user, scheduledActivity, dateRange));
        }

        // dueDate is always "yyyy-MM-dd", so comparing the strings orders by date. Ties fall back
        // to comparing the startTime strings. Collections.sort is stable, so fully equal entries
        // keep the order they were added in.
        Collections.sort(scheduledActivityInstanceList, new Comparator<ScheduledActivityInstance>() {
            @Override
            public int compare(ScheduledActivityInstance lhs, ScheduledActivityInstance rhs) {
                int value = lhs.dueDate.compareTo(rhs.dueDate);
                if(value == 0)
                {
                    //compare based on time now
                    return lhs.startTime.compareTo(rhs.startTime);
                }
                else
                {
                    return value;

                }

            }
        });

        return scheduledActivityInstanceList;
    }

    /**
     * Returns null when no row has this primary key, unlike the product lookups that return empty
     * objects.
     */
    public ScheduledActivityInstance getScheduledActivityInstanceByPrimaryKey(long primaryKey){
        Cursor cursor = database.query("ScheduledActivityInstance", ScheduledActivityInstanceTable.Columns, "_id = " + primaryKey, null, null, null, null);
        ScheduledActivityInstance scheduledActivityInstance = null;

        if(cursor.moveToFirst())
        {
            scheduledActivityInstance = ScheduledActivityInstance.cursorToScheduledActivityInstance(cursor);
        }

        cursor.close();

        return scheduledActivityInstance;
    }

    public List<ScheduledActivityForm> getScheduledActivityFormsByActivityObjectId(long scheduledActivityObjectId){
        List<ScheduledActivityForm> scheduledActivityFormList = new ArrayList<>();

        Cursor cursor = database.query("ScheduledActivityForm", ScheduledActivityFormTable.Columns, "scheduled_activity_id = " + scheduledActivityObjectId, null, null, null, null);

        cursor.moveToFirst();

        while(!cursor.isAfterLast())
        {
            ScheduledActivityForm scheduledActivityForm = ScheduledActivityForm.cursorToScheduledActivityForm(cursor);
            scheduledActivityFormList.add(scheduledActivityForm);
            cursor.moveToNext();
        }

        cursor.close();
        return scheduledActivityFormList;
    }

    public List<SubscriberForm> getFormsByObjectIds(String formIds){
        List<SubscriberForm> itemsList = new ArrayList<SubscriberForm>();
        // A null or empty list returns an empty result without querying.
        if(formIds == null || formIds.isEmpty()){
            return  itemsList;
        }

        // "|"-separated ids with a trailing separator become an SQL list
        formIds = formIds.replace("|",",");
        // Drops the trailing separator. "4|9|" becomes "4,9," and then "(4,9)". The input must
        // therefore end with '|', or the last id loses its final character.
        formIds = "(" + formIds.substring(0,formIds.length() - 1) + ")";

        Cursor cursor = database.query("Form",
               FormTable.Columns,  "object_id in " + formIds, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            SubscriberForm subscriberForm = SubscriberForm.cursorToSubscriberForm(cursor);
            itemsList.add(subscriberForm);
            cursor.moveToNext();
        }
        cursor.close();

        return itemsList;
    }

    /**
     * Get scheduled activity instances for a specific ScheduledActivity and User object IDs,
     * ordered by due date.
     */
    public List<ScheduledActivityInstance> getScheduledActivityInstancesByScheduledActivityUser(
            ScheduledActivity scheduledActivity, User user) {
        List<ScheduledActivityInstance> scheduledActivityInstanceList = new ArrayList<>();
        Cursor cursor = database
                .query("ScheduledActivityInstance",
                        ScheduledActivityInstanceTable.Columns,
                        "scheduled_activity_id = " + scheduledActivity.objectId  +
                                " and user_id = " + user.objectId ,
                        null,
                        null,
                        null,
                        "due_date");

        cursor.moveToFirst();

        while(!cursor.isAfterLast())
        {
            ScheduledActivityInstance scheduledActivityInstance = ScheduledActivityInstance.cursorToScheduledActivityInstance(cursor);
            scheduledActivityInstanceList.add(scheduledActivityInstance);
            cursor.moveToNext();
        }

        // Ensure that we close our cursor to free up resources!
        cursor.close();
        return scheduledActivityInstanceList;
    }


    public List<PersistedCartLine> getPersistedCartLinesById(long cartId) {
        List<PersistedCartLine> cartLines = new ArrayList<>();

        // Lines come back in their stored position order.
        String sql = String.format("select * from %s where %s = %d order by %s", "PersistedCartLine",
                "cart_id", cartId, "position");

        Cursor cursor = database.rawQuery(sql, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PersistedCartLine syncPersistedCartLine = PersistedCartLine.cursorToSyncPersistedCartLine(cursor);
            cartLines.add(syncPersistedCartLine);
            cursor.moveToNext();
        }
        cursor.close();

        return cartLines;
    }

    public List<PersistedCart> getCartsBySubscriberAndUser(Subscriber subscriber, User user) {
        List<PersistedCart> carts = new ArrayList<>();

        // Carts come back sorted by name for this subscriber and creator.
        String sql = String.format("select * from %s where %s = %d and %s = %d order by %s",
                "PersistedCart", "subscriber_id", subscriber.objectId,
                "created_by_id", user.objectId, "name");

        Cursor cursor = database.rawQuery(sql, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PersistedCart syncPersistedCart = PersistedCart.cursorToSyncPersistedCart(cursor);
            carts.add(syncPersistedCart);
            cursor.moveToNext();
        }
        cursor.close();

        return carts;
    }
    public List<PersistedCart> getCartsBySubscriberAndUserAndName(Subscriber subscriber, User user, String cartName) {
        List<PersistedCart> carts = new ArrayList<>();

        // Only the cart name is bound as a parameter. The numeric ids are formatted into the SQL.
        String sql = String.format("select * from %s where %s = %d and %s = %d and %s = ? order by %s",
                "PersistedCart", "subscriber_id", subscriber.objectId,
                "created_by_id", user.objectId, "name", "name");

        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(cartName)});

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PersistedCart syncPersistedCart = PersistedCart.cursorToSyncPersistedCart(cursor);
            carts.add(syncPersistedCart);
            cursor.moveToNext();
        }
        cursor.close();

        return carts;
    }

    public void closeDatabase() {
    }

    public long saveCart(long subscriberId, String name, long createdById, String createdAt, String modifiedAt) {
       long insertId = 0;
        ContentValues values = new ContentValues();
        values.put("subscriber_id", subscriberId);
        values.put("name", name);
        values.put("created_by_id", createdById);
        values.put("created_at", createdAt);
        values.put("modified_at", modifiedAt);
        try {
            // Returns 0 when a constraint blocks the insert, so callers must treat 0 as "not
            // saved". Other SQLite exceptions are not caught here.
            insertId = database.insertOrThrow("PersistedCart", null,values);
        }
        catch (SQLiteConstraintException ex) {
            Log.e("Database", "An exception occurred updating database " + Arrays.toString(ex.getStackTrace()));
        }
        return insertId;
    }

    public void saveCartItem(long cartId, long subscriberId, long productId, Double quantity, long position,
                             String createdAt, String modifiedAt) {
        ContentValues values = new ContentValues();
        values.put("cart_id", cartId);
        values.put("subscriber_id", subscriberId);
        values.put("product_id", productId);
        values.put("quantity", quantity);
        values.put("position", position);
        values.put("created_at", createdAt);
        values.put("modified_at", modifiedAt);
        try {
            // A constraint failure is only logged. The caller gets no signal that the line was not
            // stored.
            database.insertOrThrow("PersistedCartLine", null,values);
        }
        catch (SQLiteConstraintException ex) {
            Log.e("Database", "An exception occurred updating database " + Arrays.toString(ex.getStackTrace()));
        }
    }

    public void deleteCart(long pk) {
        // Deletes by local primary key (_id), not by object_id.
        database.delete("PersistedCart", "_id = " + pk, null);
    }

    public void deleteCartItem(long pk) {
        database.delete("PersistedCartLine", "_id = " + pk, null);
    }


    //Deletes a draft order by its primary key
    public void deleteDraft(Document draft){
        // Matches on the local _id of the document, so a draft that has never been stored has no
        // row to remove.
        database.delete("Document", "_id = " + draft.id,null);
    }

    public void deleteDraftItem(DocumentLine documentLine){
        database.delete("DocumentLine", "_id = " + documentLine.id, null);
    }

    public void prepareDocumentTableForUsers(){
        // Draft documents are kept. Every other status is removed.
        String cleanTableQuery= "DELETE FROM Document WHERE documentStatus <> 'Draft'";
        database.rawQuery(cleanTableQuery,null);
    }

    public void captureCategoryItemCount(ProductCategory category) {
        ContentValues values = new ContentValues();
        values.put("item_count", category.itemCount);
        String where = "object_id = " + category.objectId;
        database.update("ProductCategory", values, where, null );
    }

    /**
     * Marks a product that is not new as viewed.
     */
    public void changeViewedStatus(Product product) {
        // New products are left untouched. Otherwise the in-memory flag is set as well as the
        // stored column.
        if (!product.isNew()) {
            ContentValues values = new ContentValues();
            product.hasBeenViewed = true;
            values.put("hasBeenViewed", product.hasBeenViewed);
            String where = "object_id = " + product.objectId;
            database.update("Product", values, where, null);
        }
    }
}
