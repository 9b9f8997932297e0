package mivoro.onsight.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.List;
import mivoro.onsight.models.Contact;
import mivoro.onsight.models.CustomerCheckIn;
import mivoro.onsight.models.DeletedEntity;
import mivoro.onsight.models.DeviceEvent;
import mivoro.onsight.models.Document;
import mivoro.onsight.models.Icon;
import mivoro.onsight.models.Menu;
import mivoro.onsight.models.Product;
import mivoro.onsight.models.ProductAccountGroup;
import mivoro.onsight.models.ProductCustomField;
import mivoro.onsight.models.ScheduledActivityInstance;
import mivoro.onsight.models.SubscriberAccount;
import mivoro.onsight.models.SubscriberAccountCustomField;
import mivoro.onsight.models.SubscriberForm;
import mivoro.onsight.models.SubscriberFormQuestionResponse;
import mivoro.onsight.models.SubscriberFormResponse;
import mivoro.onsight.models.TaxType;
import mivoro.onsight.models.User;

// Query methods that read form responses, customers, contacts, products, taxes, icons and
// documents from the local database.
public class OnSightDbRepository {

    // region Other
    private SQLiteDatabase database;
    // endregion

    // region Forms

    public List<SubscriberFormResponse> getFormResponsesBySubscriberUserForm(User user, SubscriberForm form) {
        List<SubscriberFormResponse> subscriberFormResponses = new ArrayList<SubscriberFormResponse>();

        // %d requires integral ids, and a non-integral value makes String.format throw. Results
        // are ordered newest first.
        String responseSelection = String.format("%s = %d and %s = %d and %s = %d",
                "subscriber_id", user.subscriberId,
                "created_by", user.objectId,
                "form_id", form.objectId);

        Cursor responseCursor = this.database.query(
                "FormResponse", FormResponseTable.Columns,
                responseSelection, null, null, null, "created_at desc");

        // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped and
        // an empty list is returned.
        responseCursor.moveToFirst();

        while (!responseCursor.isAfterLast()) {
            SubscriberFormResponse subscriberFormResponse = SubscriberFormResponse.cursorToSubscriberFormResponse(responseCursor);
            subscriberFormResponses.add(subscriberFormResponse);
            responseCursor.moveToNext();
        }

        responseCursor.close();
        return subscriberFormResponses;
    }

    public List<SubscriberFormResponse> getFormResponsesByUserScheduledActivityInstanceForms(User user, ScheduledActivityInstance scheduledActivityInstance, String subscriberAllowedformIds) {
        List<SubscriberFormResponse> subscriberFormResponses = new ArrayList<SubscriberFormResponse>();

        // A null or empty id string returns an empty list without querying.
        if (subscriberAllowedformIds != null && !subscriberAllowedformIds.isEmpty()) {
            // The ids are '|'-terminated; each one is bound as a parameter of an SQL list
            String[] formIds = splitIdList(subscriberAllowedformIds);
            String subscriberAllowedformIdsReformatted = idPlaceholders(formIds.length);

            String responseSelection = String.format("%s = %d and %s = %d and %s = ? and %s in %s",
                    "subscriber_id", user.subscriberId,
                    "created_by", user.objectId,
                    "scheduled_activity_instance_key",
                    "form_id", subscriberAllowedformIdsReformatted);

            // The instance key's placeholder comes before the IN list, so it must be the first
            // argument, followed by the form ids. For example, instanceKey 42 with ids "3|7|"
            // gives {"42","3","7"}.
            String[] selectionArgs = new String[formIds.length + 1];
            selectionArgs[0] = String.valueOf(scheduledActivityInstance.instanceKey);
            System.arraycopy(formIds, 0, selectionArgs, 1, formIds.length);

            Cursor responseCursor = this.database.query(
                    "FormResponse", FormResponseTable.Columns,
                    responseSelection, selectionArgs, null, null, "created_at desc");

            responseCursor.moveToFirst();

            while (!responseCursor.isAfterLast()) {
                SubscriberFormResponse subscriberFormResponse = SubscriberFormResponse.cursorToSubscriberFormResponse(responseCursor);
                subscriberFormResponses.add(subscriberFormResponse);
                responseCursor.moveToNext();
            }

            responseCursor.close();
        }

        return subscriberFormResponses;
    }

    public List<SubscriberFormResponse> getFormResponsesByUserForms(User user, String subscriberAllowedformIds) {
        List<SubscriberFormResponse> subscriberFormResponses = new ArrayList<SubscriberFormResponse>();

        // A null or empty id string returns an empty list without querying.
        if (subscriberAllowedformIds != null && !subscriberAllowedformIds.isEmpty()) {
            // The ids are '|'-terminated; each one is bound as a parameter of an SQL list
            String[] formIds = splitIdList(subscriberAllowedformIds);
            String subscriberAllowedformIdsReformatted = idPlaceholders(formIds.length);

            String responseSelection = String.format("%s = %d and %s = %d and %s in %s",
                    "subscriber_id", user.subscriberId,
                    "created_by", user.objectId,
                    "form_id", subscriberAllowedformIdsReformatted);

            Cursor responseCursor = this.database.query(
                    "FormResponse", FormResponseTable.Columns,
                    responseSelection, formIds, null, null, "created_at desc");

            responseCursor.moveToFirst();

            while (!responseCursor.isAfterLast()) {
                SubscriberFormResponse subscriberFormResponse = SubscriberFormResponse.cursorToSubscriberFormResponse(responseCursor);
                subscriberFormResponses.add(subscriberFormResponse);
                responseCursor.moveToNext();
            }

            responseCursor.close();
        }

        return subscriberFormResponses;
    }

    /**
     * Splits on '|' and drops blank pieces, so "3|7|" and " 3 | |7" both give {"3","7"}, and an
     * empty string gives an empty array. ids must not be null.
     */
    private static String[] splitIdList(String ids) {
        List<String> values = new ArrayList<>();
        for (String id : ids.split("\\|")) {
            String trimmed = id.trim();
            if (!trimmed.isEmpty())
                values.add(trimmed);
        }
        return values.toArray(new String[0]);
    }

    /**
     * Builds a parenthesised list of count placeholders: 3 gives "(?,?,?)". 0 gives "()", which
     * SQLite accepts as a list that matches no row.
     */
    private static String idPlaceholders(int count) {
        StringBuilder builder = new StringBuilder("(");
        for (int i = 0; i < count; i++) {
            if (i > 0)
                builder.append(",");
            builder.append("?");
        }
        return builder.append(")").toString();
    }

    // endregion

    // region Customers

    public SubscriberAccount getCustomerByPrimaryKey(long primaryKey) {
        // When no row has this key, a blank SubscriberAccount is returned rather than null.
        SubscriberAccount subscriberAccount = new SubscriberAccount();

        Cursor cursor = this.database.query(
                "Account", AccountTable.Columns,
                "_id = " + primaryKey, null, null, null, null);

        if (cursor.moveToFirst()) {
            subscriberAccount = SubscriberAccount.cursorToAccount(cursor);
        }

        cursor.close();
        return subscriberAccount;
    }

    // endregion

    // region CustomerCheckIn

    public CustomerCheckIn getCustomerCheckInByPrimaryKey(long primaryKey) {
        // Returns a blank CustomerCheckIn, never null, when no row matches.
        CustomerCheckIn customerCheckIn = new CustomerCheckIn();

        Cursor cursor = this.database.query(
                "CustomerCheckIn", CustomerCheckInTable.Columns,
                "_id = " + primaryKey, null, null, null, null);

        if (cursor.moveToFirst()) {
            customerCheckIn = CustomerCheckIn.cursorToCustomerCheckIn(cursor);
        }

        cursor.close();
        return customerCheckIn;
    }

    public CustomerCheckIn getCustomerCheckInByUniqueId(String uniqueId) {
        CustomerCheckIn customerCheckIn = new CustomerCheckIn();

        // String.valueOf turns a null uniqueId into the text "null", which is then looked up as a
        // literal value.
        Cursor cursor = this.database.query(
                "CustomerCheckIn", CustomerCheckInTable.Columns,
                "unique_id = ?", new String[]{String.valueOf(uniqueId)}, null, null, null);

        if (cursor.moveToFirst()) {
            customerCheckIn = CustomerCheckIn.cursorToCustomerCheckIn(cursor);
        }

        cursor.close();
        return customerCheckIn;
    }

    // endregion

    // region FormResponses

    public SubscriberFormResponse getFormResponseByPrimaryKey(long primaryKey) {
        // Returns a blank SubscriberFormResponse, never null, when no row matches.
        SubscriberFormResponse subscriberFormResponse = new SubscriberFormResponse();

        Cursor cursor = this.database.query(
                "FormResponse", FormResponseTable.Columns,
                "_id = " + primaryKey, null, null, null, null);

        if (cursor.moveToFirst()) {
            subscriberFormResponse = SubscriberFormResponse.cursorToSubscriberFormResponse(cursor);
        }

        cursor.close();
        return subscriberFormResponse;
    }

    public SubscriberFormResponse getFormResponseByUniqueId(String uniqueId) {
        SubscriberFormResponse subscriberFormResponse = new SubscriberFormResponse();

        // A null uniqueId is searched for as the literal text "null".
        Cursor cursor = this.database.query(
                "FormResponse", FormResponseTable.Columns,
                "unique_id = ?", new String[]{String.valueOf(uniqueId)}, null, null, null);

        if (cursor.moveToFirst()) {
            subscriberFormResponse = SubscriberFormResponse.cursorToSubscriberFormResponse(cursor);
        }

        cursor.close();
        return subscriberFormResponse;
    }

    public SubscriberFormResponse getFormResponseByUniqueSessionId(String uniqueSessionId) {
        // Unlike getFormResponseByUniqueId, this returns null when no row matches. It matches on
        // the unique_id column.
        SubscriberFormResponse subscriberFormResponse = null;

        Cursor cursor = this.database.query(
                "FormResponse", FormResponseTable.Columns,
                "unique_id = ?", new String[]{String.valueOf(uniqueSessionId)}, null, null, null);

        if (cursor.moveToFirst()) {
            subscriberFormResponse = SubscriberFormResponse.cursorToSubscriberFormResponse(cursor);
        }

        cursor.close();
        return subscriberFormResponse;
    }

    // endregion

    // region FormQuestionResponse

    public SubscriberFormQuestionResponse getFormQuestionResponse(long primaryKey) {
        // Returns a blank SubscriberFormQuestionResponse, never null, when no row matches.
        SubscriberFormQuestionResponse subscriberFormQuestionResponse = new SubscriberFormQuestionResponse();

        Cursor cursor = this.database.query(
                "FormQuestionResponse", FormQuestionResponseTable.Columns,
                "_id = " + primaryKey, null, null, null, null);

        if (cursor.moveToFirst()) {
            subscriberFormQuestionResponse = SubscriberFormQuestionResponse.cursorToSubscriberFormQuestionResponse(cursor);
        }

        cursor.close();

        return subscriberFormQuestionResponse;
    }

    // endregion

    // region DeviceEvent

    public DeviceEvent getDeviceEvent(long primaryKey) {
        // Returns a blank DeviceEvent, never null, when no row matches.
        DeviceEvent deviceEvent = new DeviceEvent();

        Cursor cursor = this.database.query(
                "DeviceEvent", DeviceEventTable.Columns,
                "_id = " + primaryKey, null, null, null, null);

        if (cursor.moveToFirst()) {
            deviceEvent = DeviceEvent.cursorToDeviceEvent(cursor);
        }

        cursor.close();
        return deviceEvent;
    }

    // endregion

    // region Menu

    public List<Menu> getAllMenuItems() {
        List<Menu> menuItems = new ArrayList<Menu>();

        Cursor cursor = this.database.query(
                "Menu", MenuTable.Columns,
                null, null, null, null, "name COLLATE NOCASE");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Menu menuItem = Menu.cursorToMenu(cursor);
            menuItems.add(menuItem);
            cursor.moveToNext();
        }

        cursor.close();
        return menuItems;
    }

    // endregion

    // region Contact

    public List<Contact> getContactsByAccountUniqueId(String accountUniqueId) {
        List<Contact> contacts = new ArrayList<Contact>();

        Cursor cursor = this.database.query(
                "Contact", ContactTable.Columns,
                "status = 'Active' and account_uniqueId = ?", new String[]{String.valueOf(accountUniqueId)}, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Contact contact = Contact.cursorToContact(cursor);
            contacts.add(contact);
            cursor.moveToNext();
        }

        cursor.close();
        return contacts;
    }

    // endregion

    // region ProductAccountGroup

    public List<ProductAccountGroup> getAccountGroupsByProductObjectId(long productObjectId){
        List<ProductAccountGroup> productAccountGroups = new ArrayList<ProductAccountGroup>();

        Cursor cursor = this.database.query(
                "ProductAccountGroup", ProductAccountGroupTable.Columns,
                "product_id = " + productObjectId + " and status = 'Active'", null, null, null, "product_id");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ProductAccountGroup productAccountGroup = ProductAccountGroup.cursorToProductAccountGroup(cursor);
            productAccountGroups.add(productAccountGroup);
            cursor.moveToNext();
        }

        cursor.close();
        return productAccountGroups;
    }

    // endregion

    // region AccountCustomField

    public List<SubscriberAccountCustomField> getCustomFieldsByAccountObjectId(long accountObjectId){
        List<SubscriberAccountCustomField> accountCustomFields = new ArrayList<SubscriberAccountCustomField>();

        Cursor cursor = this.database.query(
                "AccountCustomField", AccountCustomFieldTable.Columns,
                "value != '' and account_id = " + accountObjectId, null, null, null, "name COLLATE NOCASE");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SubscriberAccountCustomField accountCustomField = SubscriberAccountCustomField.cursorToAccountCustomField(cursor);
            accountCustomFields.add(accountCustomField);
            cursor.moveToNext();
        }

        cursor.close();
        return accountCustomFields;
    }

    // endregion

    // region ProductCustomField

    public List<ProductCustomField> getCustomFieldsByProductObjectId(long productObjectId){
        List<ProductCustomField> productCustomFields = new ArrayList<ProductCustomField>();

        Cursor cursor = this.database.query(
                "ProductCustomField", ProductCustomFieldTable.Columns,
                "value != '' and product_id = " + productObjectId, null, null, null, "name COLLATE NOCASE");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ProductCustomField productCustomField = ProductCustomField.cursorToProductCustomField(cursor);
            productCustomFields.add(productCustomField);
            cursor.moveToNext();
        }

        cursor.close();
        return productCustomFields;
    }

    public List<ProductCustomField> getProductCustomFieldsBySubscriberObjectId(long subscriberObjectId){
        List<ProductCustomField> productCustomFields = new ArrayList<ProductCustomField>();

        // Covers every product of the subscriber, not just one product.
        Cursor cursor = this.database.query(
                "ProductCustomField", ProductCustomFieldTable.Columns,
                "value != '' and subscriber_id = " + subscriberObjectId, null, null, null, "name COLLATE NOCASE");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ProductCustomField productCustomField = ProductCustomField.cursorToProductCustomField(cursor);
            productCustomFields.add(productCustomField);
            cursor.moveToNext();
        }

        cursor.close();
        return productCustomFields;
    }

    public List<SubscriberAccountCustomField> getCustomerCustomFieldsBySubscriberObjectId(long subscriberObjectId){
        List<SubscriberAccountCustomField> customerCustomFields = new ArrayList<SubscriberAccountCustomField>();

        // Covers every account of the subscriber, not just one account.
        Cursor cursor = this.database.query(
                "AccountCustomField", AccountCustomFieldTable.Columns,
                "value != '' and subscriber_id = " + subscriberObjectId, null, null, null, "name COLLATE NOCASE");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SubscriberAccountCustomField customerCustomField = SubscriberAccountCustomField.cursorToAccountCustomField(cursor);
            customerCustomFields.add(customerCustomField);
            cursor.moveToNext();
        }

        cursor.close();
        return customerCustomFields;
    }

    // endregion

    // region Contact

    public List<Contact> contactListByUser(User user) {
        List<Contact> contacts = new ArrayList<>();
        String sql;
        // Users with access type 1 see all contacts; others only those of accounts allocated to them
        if (user.accessType == 1) {
            sql = String.format("select * from %s where subscriber_id = %d and status = 'Active' and isDeleted = 0 ORDER BY name COLLATE NOCASE", "Contact", user.subscriberId);
        } else {
            // In the format string %% yields a literal percent sign. With objectId 12 the pattern
            // becomes '%12|%', which matches any allocatedTo value that contains "12|" anywhere.
            sql = String.format("select * from %s where subscriber_id = %d and status = 'Active' and isDeleted = 0 and accountId in (select %s from %s where subscriber_id = %d and status = 'Active' and isDeleted = 0 and %s like '%%%d|%%') ORDER BY name COLLATE NOCASE", "Contact", user.subscriberId, "object_id", "Account", user.subscriberId, "allocatedTo",  user.objectId);
        }

        Cursor cursor = this.database.rawQuery(sql, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Contact contact = Contact.cursorToContact(cursor);

            contacts.add(contact);
            cursor.moveToNext();
        }

        cursor.close();
        return contacts;
    }

    // endregion

    // region DeletedEntity

    public void deleteEntity(DeletedEntity deletedEntity) {
        String sql;

        // entityType must not be null, since equals is called on it. Types other than the three
        // matched here fall through, and nothing is deleted.
        if(deletedEntity.entityType.equals("AccountAttribute")) {
            sql = String.format("delete from AccountCustomField where object_id = %d",
                    deletedEntity.entityId);

            // A delete sent through rawQuery runs only when the cursor is first moved, so
            // moveToFirst and the walk to the end are what execute it. Closing the cursor without
            // stepping it would leave the row in place.
            Cursor deleteCursor = this.database.rawQuery(sql, null);
            try {
                deleteCursor.moveToFirst();
                while (!deleteCursor.isAfterLast()) {
                    deleteCursor.moveToNext();
                }
            } finally {
                deleteCursor.close();
            }
        }
        else if(deletedEntity.entityType.equals("ProductAttribute")) {
            sql = String.format("delete from ProductCustomField where object_id = %d",
                    deletedEntity.entityId);

            // Stepping the cursor is what runs this delete, as in the branch above.
            Cursor deleteCursor = this.database.rawQuery(sql, null);
            try {
                deleteCursor.moveToFirst();
                while (!deleteCursor.isAfterLast()) {
                    deleteCursor.moveToNext();
                }
            } finally {
                deleteCursor.close();
            }
        }
        else if(deletedEntity.entityType.equals("ProductAssociation")) {
            sql = String.format("delete from ProductAssociation where object_id = %d",
                    deletedEntity.entityId);

            // Stepping the cursor is what runs this delete, as in the first branch.
            Cursor deleteCursor = this.database.rawQuery(sql, null);
            try {
                deleteCursor.moveToFirst();
                while (!deleteCursor.isAfterLast()) {
                    deleteCursor.moveToNext();
                }
            } finally {
                deleteCursor.close();
            }
        }
    }

    // endregion

    // region Contact

    public Contact getContactByPrimaryKey(long primaryKey) {
        // Returns a blank Contact, never null, when no row matches.
        Contact contact = new Contact();

        Cursor cursor = this.database.query(
                "Contact", ContactTable.Columns,
                "_id = " + primaryKey, null, null, null, null);

        if (cursor.moveToFirst()) {
            contact = Contact.cursorToContact(cursor);
        }

        cursor.close();
        return contact;
    }

    // endregion

    // region TaxType

    public List<TaxType> getProductTaxesByProduct(Product product) {
        // product.taxIds must not be null because it is split directly. An empty string leaves
        // both IN lists empty, so no rows are returned.
        String sql;
        List<TaxType> productTaxes = new ArrayList<>();
        // Matched on both object id and tax type id

        String[] ids = splitIdList(product.taxIds);
        String let = idPlaceholders(ids.length);
        // Each id is copied twice because the two IN lists each take ids.length placeholders in
        // order. For example, ids {"5","9"} give {"5","9","5","9"}.
        String[] args = new String[ids.length * 2];
        System.arraycopy(ids, 0, args, 0, ids.length);
        System.arraycopy(ids, 0, args, ids.length, ids.length);

        sql = "SELECT * FROM TaxType where object_id in " + let + " or tax_type_id in " + let + " and status = 'Active'";

        Cursor cursor = this.database.rawQuery(sql, args);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            TaxType taxType = TaxType.cursorToTaxType(cursor);
            productTaxes.add(taxType);
            cursor.moveToNext();
        }
        cursor.close();
        return productTaxes;
    }

    public List<TaxType> getAccountTaxesByAccount(SubscriberAccount subscriberAccount) {
        // applicableTaxIds must not be null because it is split directly. An empty string leaves
        // both IN lists empty, so no rows are returned.
        String sql;
        List<TaxType> accountTaxes = new ArrayList<>();

        // Matched on both object id and tax type id
        String[] ids = splitIdList(subscriberAccount.applicableTaxIds);
        String let = idPlaceholders(ids.length);
        // Each id is copied twice, once for each IN list, in the same order as the placeholders.
        String[] args = new String[ids.length * 2];
        System.arraycopy(ids, 0, args, 0, ids.length);
        System.arraycopy(ids, 0, args, ids.length, ids.length);

        sql = "SELECT * FROM TaxType where object_id in           " + let + " or tax_type_id in " + let + " and status = 'Active'";

        Cursor cursor = this.database.rawQuery(sql, args);
        try {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                TaxType taxType = TaxType.cursorToTaxType(cursor);
                accountTaxes.add(taxType);
                cursor.moveToNext();
            }

            // This closes the cursor on the normal path. The finally block closes it only if
            // mapping a row threw first.
            cursor.close();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return accountTaxes;
    }

    //endregion

    //region Icon

    public List<Icon> getProductIconsByProduct(Product product) {
        String sql;
        List<Icon> productIcons = new ArrayList<>();

        // IconIds must not be null. The query has a single IN list, so the ids serve directly as
        // the arguments.
        String[] ids = splitIdList(product.IconIds);
        String let = idPlaceholders(ids.length);

        sql = "SELECT * FROM Icon where object_id             in " + let + " and status = 'Active'";
        Cursor cursor = this.database.rawQuery(sql, ids);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Icon icon = Icon.cursorToIcon(cursor);
            productIcons.add(icon);
            cursor.moveToNext();
        }
        cursor.close();
        return productIcons;
    }
    // endregion

    //region Document

    public List<Document> recentOrdersOnlyListBySubscriberAndUser(User user) {
        List<Document> documents = new ArrayList<>();
        // By default only documents the user created are returned. Access type 1 widens this to
        // every document of the subscriber. Inactive and cancelled orders are excluded in both
        // cases.
        String sql = String.format("%s = %d and %s = %d and %s = 'SalesOrder' and %s = 'Active' and %s <> 'Canceled'", "subscriber_id", user.subscriberId, "createdById", user.objectId, "type", "status", "documentStatus");
        if (user.accessType == 1) {
            sql = String.format("%s = %d and %s = 'SalesOrder' and %s = 'Active' and %s <> 'Canceled'", "subscriber_id", user.subscriberId, "type", "status", "documentStatus");
        }

        // Ordering by created_at descending with a limit of "10" gives the ten newest matches.
        Cursor cursor = this.database.query("Document", DocumentTable.Columns, sql, null, null, null, "created_at desc", "10");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Document document = Document.cursorToDocument(cursor);

            documents.add(document);
            cursor.moveToNext();
        }
        cursor.close();

        return documents;
    }

    public List<Document> ordersOnlyListBySubscriberAndUser(User user) {
        List<Document> documents = new ArrayList<>();
        String sql = String.format("%s = %d and %s = %d and %s = 'SalesOrder' and %s = 'Active' and %s <> 'Canceled'", "subscriber_id", user.subscriberId, "createdById", user.objectId, "type", "status", "documentStatus");
        if (user.accessType == 1) {
            sql = String.format("%s = %d and %s = 'SalesOrder' and %s = 'Active' and %s <> 'Canceled'", "subscriber_id", user.subscriberId, "type", "status", "documentStatus");
        }

        // No orderBy is given, so the row order is whatever SQLite returns.
        Cursor cursor = this.database.query("Document", DocumentTable.Columns, sql, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Document document = Document.cursorToDocument(cursor);

            documents.add(document);
            cursor.moveToNext();
        }
        cursor.close();

        return documents;
    }

    public List<Document> recentOrdersOnlyListBySubscriberAndCustomerUser(User user) {
        List<Document> documents = new ArrayList<>();
        // This customer-user variant has no access-type widening. Rows must be created by the user
        // and belong to the account user.customerId.
        String sql = String.format("%s = %d and %s = %d and %s = 'SalesOrder' and %s = 'Active' and %s <> 'Canceled' and %s = %d", "subscriber_id", user.subscriberId, "createdById", user.objectId, "type", "status", "documentStatus", "accountId", user.customerId);

        // Ordering by created_at descending with a limit of "10" gives the ten newest matches.
        Cursor cursor = this.database.query("Document", DocumentTable.Columns, sql, null, null, null, "created_at desc", "10");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Document document = Document.cursorToDocument(cursor);

            documents.add(document);
            cursor.moveToNext();
        }
        cursor.close();

        return documents;
    }

    public List<Document> ordersOnlyListBySubscriberAndCustomerUser(User user) {
        List<Document> documents = new ArrayList<>();
        String sql = String.format("%s = %d and %s = %d and %s = 'SalesOrder' and %s = 'Active' and %s <> 'Canceled' and %s = %d", "subscriber_id", user.subscriberId, "createdById", user.objectId, "type", "status", "documentStatus", "accountId", user.customerId);

        Cursor cursor = this.database.query("Document", DocumentTable.Columns, sql, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Document document = Document.cursorToDocument(cursor);

            documents.add(document);
            cursor.moveToNext();
        }
        cursor.close();

        return documents;
    }

    public List<Document> quotesOnlyListBySubscriberAndUser(User user) {
        List<Document> documents = new ArrayList<>();
        // Uses the same rules as the order lists, but for documents of type 'Quote'.
        String sql = String.format("%s = %d and %s = %d and %s = 'Quote' and %s = 'Active' and %s <> 'Canceled'", "subscriber_id", user.subscriberId, "createdById", user.objectId, "type", "status", "documentStatus");
        if (user.accessType == 1) {
            sql = String.format("%s = %d and %s = 'Quote' and %s = 'Active' and %s <> 'Canceled'", "subscriber_id", user.subscriberId, "type", "status", "documentStatus");
        }

        Cursor cursor = this.database.query("Document", DocumentTable.Columns, sql, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Document document = Document.cursorToDocument(cursor);

            documents.add(document);
            cursor.moveToNext();
        }
        cursor.close();

        return documents;
    }

    public List<Document> recentQuotesOnlyListBySubscriberAndUser(User user) {
        List<Document> documents = new ArrayList<>();
        String sql = String.format("%s = %d and %s = %d and %s = 'Quote' and %s = 'Active' and %s <> 'Canceled'", "subscriber_id", user.subscriberId, "createdById", user.objectId, "type", "status", "documentStatus");
        if (user.accessType == 1) {
            sql = String.format("%s = %d and %s = 'Quote' and %s = 'Active' and %s <> 'Canceled'", "subscriber_id", user.subscriberId, "type", "status", "documentStatus");
        }

        // Ordering by created_at descending with a limit of "10" gives the ten newest quotes.
        Cursor cursor = this.database.query("Document", DocumentTable.Columns, sql, null, null, null, "created_at desc", "10");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Document document = Document.cursorToDocument(cursor);

            documents.add(document);
            cursor.moveToNext();
        }
        cursor.close();

        return documents;
    }

    // endregion
}
