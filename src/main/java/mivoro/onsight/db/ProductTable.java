/*
 * Defines the SQLite schema for product rows: column-name constants, a projection array and a
 * create statement, plus static hooks for creating and upgrading the table. onCreate runs the
 * create statement and then builds three indexes, so it must run when no Product table exists yet.
 * onUpgrade takes one of two paths depending on the dataVersion passed in, compared with
 * OnSightDatabaseHelper.LAST_UPGRADED_VERSION. It either adds newer columns in place, guarded by
 * ColumnAlreadyExists so that repeated upgrades do not fail, or drops the table and calls onCreate
 * again, losing its rows.
 */
package mivoro.onsight.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Database table for storing Product Details
 * 
 * 
 */
public class ProductTable {

	public static final String TABLE_NAME = "Product";

	// columns

	public static final String COLUMN_ID = "_id";
	public static final String PRODUCT_ID = "product_id";
	public static final String SUBSCRIBER_ID = "subscriber_id";
	public static final String CATEGORY_ID = "category_id";
	public static final String NAME = "name";
	public static final String PRODUCT_CODE = "productcode";
	public static final String SKU = "sku";
	public static final String DESCRIPTION = "description";
	public static final String BLURB = "blurb";
	public static final String PRIMARY_IMAGE = "primaryImage";
	public static final String IMAGE_LOCATION = "imagelocation";
	public static final String STATUS = "status";
	public static final String CREATED_AT = "created_at";
	public static final String MODIFIED_AT = "modified_at";
	public static final String CREATED_BY = "created_by";
	public static final String MODIFIED_BY = "modified_by";
	public static final String PRICE = "price";
	public static final String COST_PRICE = "costPrice";
	public static final String POSITION = "position";
	public static final String PARENT_PRODUCT_ID = "parent_product_id";
	public static final String BARCODE = "barcode";
	public static final String APPLICABLE_TAX_IDS = "applicable_tax_ids";
	public static final String IS_MASTER_PRODUCT = "master_product";
	public static final String OBJECT_ID = "object_id";
	public static final String IS_FEATURED = "is_featured";
	public static final String APPLICABLE_ICON_IDS = "applicable_icon_ids";
	public static final String TYPE = "type";
	public static final String MAX_ALLOWED_QUANTITY = "max_allowed_quantity";
	public static final String MIN_ALLOWED_QUANTITY = "min_allowed_quantity";
	public static final String AUTO_ADD_DOCUMENT = "auto_add_document";
	public static final String TRANSACTION_TYPE = "transaction_type";
	public static final String IS_TAXABLE = "is_taxable";
	public static final String MIN_SELL_PRICE = "min_sell_price";
	public static final String FEE_TYPE = "feeType";
	public static final String FEE_CHARGE_TYPE = "feeChargeType";
	public static final String NOTE_PROMPT = "notePrompt";
	public static final String NOTE_REQUIRED = "noteRequired";
	public static final String SECONDARY_CATEGORY = "secondaryCategory";
	public static final String HAS_BEEN_VIEWED = "hasBeenViewed";

	
	/**
	 * These match names appear in neither DATABASE_CREATE nor Columns, so they are not columns of
	 * the Product table.
	 */
	public static final String NAME_MATCH = "name_match";
	public static final String DESCRIPTION_MATCH = "description_match";
	public static final String BAR_CODE_MATCH = "barcode_match";
	public static final String PRODUCT_CODE_MATCH = "productcode_match";
	public static final String SKU_MATCH = "sku_match";
	public static final String PRICE_MATCH = "price_match";

	/**
	 * Lists the same 39 columns as DATABASE_CREATE, in the same order. A column added to the
	 * create statement or by onUpgrade has to be added here as well before a query using this
	 * projection will return it.
	 */
	public static String[] Columns = { COLUMN_ID, PRODUCT_ID, SUBSCRIBER_ID,
			CATEGORY_ID, NAME, PRODUCT_CODE, SKU, DESCRIPTION, BLURB,
			PRIMARY_IMAGE, IMAGE_LOCATION, STATUS, CREATED_AT, MODIFIED_AT,
			CREATED_BY, MODIFIED_BY, PRICE, POSITION, PARENT_PRODUCT_ID,
			BARCODE, APPLICABLE_TAX_IDS, IS_MASTER_PRODUCT, OBJECT_ID,
			IS_FEATURED, APPLICABLE_ICON_IDS, TYPE, MAX_ALLOWED_QUANTITY,
			MIN_ALLOWED_QUANTITY, AUTO_ADD_DOCUMENT, TRANSACTION_TYPE,
			IS_TAXABLE, MIN_SELL_PRICE, COST_PRICE, FEE_TYPE, FEE_CHARGE_TYPE,NOTE_PROMPT, NOTE_REQUIRED, SECONDARY_CATEGORY, HAS_BEEN_VIEWED };

	/**
	 * price and costPrice have text affinity while min_sell_price is real, so ordering or
	 * comparing prices in SQL is textual: "10" sorts before "9". notePrompt, noteRequired and
	 * hasBeenViewed read 0 when an insert omits them; name, subscriber_id, category_id, created_at
	 * and modified_at are not null, so an insert without them fails.
	 */
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_NAME
			+ "("
			+ COLUMN_ID
			+ " integer primary key, "
			+ PRODUCT_ID
			+ " real, "
			+ SUBSCRIBER_ID
			+ " real not null, "
			+ CATEGORY_ID
			+ " real not null, "
			+ NAME
			+ " text not null, "
			+ PRODUCT_CODE
			+ " text, "
			+ SKU
			+ " text, "
			+ DESCRIPTION
			+ " text, "
			+ BLURB
			+ " text,"
			+ PRIMARY_IMAGE
			+ " text, "
			+ IMAGE_LOCATION
			+ " text, "
			+ STATUS
			+ " text, "
			+ CREATED_AT
			+ " text not null, "
			+ MODIFIED_AT
			+ " text not null, "
			+ CREATED_BY
			+ " text, "
			+ MODIFIED_BY
			+ " text, "
			+ PRICE
			+ " text, "
			+ POSITION
			+ " integer, "
			+ PARENT_PRODUCT_ID
			+ " real, "
			+ BARCODE
			+ " text, "
			+ APPLICABLE_TAX_IDS
			+ " text, "
			+ IS_MASTER_PRODUCT
			+ " integer, "
			+ OBJECT_ID
			+ " real,"
			+ IS_FEATURED
			+ " integer, "
			+ APPLICABLE_ICON_IDS
			+ " text, "
			+ TYPE
			+ " text, "
			+ MAX_ALLOWED_QUANTITY
			+ " real, "
			+ MIN_ALLOWED_QUANTITY
			+ " real, "
			+ AUTO_ADD_DOCUMENT
			+ " integer, "
			+ TRANSACTION_TYPE
			+ " text, "
			+ IS_TAXABLE
			+ " integer, "
			+ MIN_SELL_PRICE
			+ " real, "
			+ COST_PRICE
			+ " text, "
			+ FEE_TYPE
			+ " text, "
			+ FEE_CHARGE_TYPE
			+ " text, "
			+ NOTE_PROMPT
			+ " integer  default " + 0 + ", "
			+ NOTE_REQUIRED
			+ " integer  default " + 0 + ",  "
			+ SECONDARY_CATEGORY
			+ " text, "
			+ HAS_BEEN_VIEWED
			+ " integer default " + 0
			+ " );";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
		database.execSQL("CREATE INDEX IDX_Product_SUBSCRIBER_ID ON "
				+ TABLE_NAME + "(" + SUBSCRIBER_ID + ");");
		// Unique, so inserting a second row with an object_id already stored fails the constraint,
		// while SQLite lets several rows hold NULL here.
		database.execSQL("CREATE UNIQUE INDEX IDX_Product_OBJECT_ID ON "
				+ TABLE_NAME + "(" + OBJECT_ID + ");");
		database.execSQL("CREATE INDEX IDX_Product_CATEGORY_ID ON "
				+ TABLE_NAME + "(" + CATEGORY_ID + ");");
		Log.v("ProductData", "ProductTable created");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion, int dataVersion) {
		Log.w(ProductTable.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will NOT destroy all old data");
		
		// At or above the threshold the data is kept and columns are only added; below it the
		// table is rebuilt empty. Columns are chosen by newVersion alone, not oldVersion, so the
		// same ALTER can be attempted on every upgrade, and the existence check is what stops
		// SQLite rejecting a duplicate column. Example: newVersion 5 on a table that already has
		// secondaryCategory skips that ALTER and adds only hasBeenViewed.
		if(dataVersion >= OnSightDatabaseHelper.LAST_UPGRADED_VERSION){
			if(newVersion >= 4)
				if (!ColumnAlreadyExists(database, TABLE_NAME, SECONDARY_CATEGORY))
					database.execSQL("ALTER TABLE "+TABLE_NAME+" add "+SECONDARY_CATEGORY+" text");
			
			if(newVersion >= 5)
				if (!ColumnAlreadyExists(database, TABLE_NAME, HAS_BEEN_VIEWED))
					database.execSQL("ALTER TABLE "+TABLE_NAME+" add "+HAS_BEEN_VIEWED+" default "+0 );
		}else{
			// Discards every existing product row. onCreate then recreates the table with the full
			// current schema and its indexes, so no ALTER step is needed on this path.
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(database);
		}
	}
	
	/**
	 * Takes the column list from the shape of a select over the whole table, so it answers even
	 * when the table has no rows. getColumnIndex gives -1 for a missing name, which maps to false.
	 * The table must already exist for the query to run, and the cursor is closed before the
	 * result is returned.
	 */
	private static boolean ColumnAlreadyExists(SQLiteDatabase database,String tableName,String columnName){
		Cursor cursor = database.rawQuery("select * from "+tableName,null);
		int columnIndex = cursor.getColumnIndex(columnName);
		cursor.close();
		
		if(columnIndex == -1)
			return false;
		else
			return true;
	}

}
