/*
 * Holds one subscriber account's settings and how they are loaded and stored. An instance is built
 * from a local database row by cursorToSubscriber, while syncFromJson reads the server's JSON and
 * writes it to the local database through OnSightDbRepository without returning an object. Several
 * settings are kept as pipe-delimited strings and parsed when asked for: accessibleModules is
 * matched against menu objectIds, accessibleFeatures becomes AppFeatures values, and
 * availablePaymentTypes becomes a list of names. Feature checks and billing-package checks then
 * gate what the app shows.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.services.AppFeatures;
import mivoro.onsight.services.AppSession;

import org.json.JSONObject;

public class Subscriber {
	
	public int id;
	public String name;
	public String status;
	public String createdAt;
	public String modifiedAt;
	public String telephone;
	public int userLimit;
	/**
	 * Filled only by getAccessibleMenuItems, from accessibleModules and the repository's menu
	 * list.
	 */
	private List<Menu> accessibleMenuItems;
	public String billingCity;
	public String billingContact;
	public String billingCountry;
	public String billingAddress1;
	public String billingAddress2;
	public String billingState;
	public String billingPostalCode;
	public String billingEmail;
	public String appFontColor;
	public String appTintColor;
	public String currencyCode;
	public String showPricesWithTaxes;
	public String androidVersionCode;
	public String androidApkDownloadUrl;
	public String availablePaymentTypes;
	public int currentBillingPackage;
	public int maxCheckInDistance;
	public String emailOrdersTo;
	/**
	 * A value of -1 makes getAccessibleMenuItems return an empty list without reading menus.
	 */
	public long objectId;
    public Boolean chargesTaxes;
    public String taxCalcOption;
    public Boolean customersTaxable;
	/**
	 * Cached result of getPaymentMethods. Once set, later changes to availablePaymentTypes are not
	 * parsed again.
	 */
	public List<String> _paymentMethods;
	public String canCreateCustomers;
	
	/**
	 * Pipe-delimited menu objectIds, for example "3|7".
	 */
	public String accessibleModules;
	public String showAllPriceAvailablePerProduct;
	public String hidePricesOnDevice;
	public Boolean earlyAdopter;

	public int numberOfItemsToDownload;
	/**
	 * Pipe-delimited integer feature ids, parsed by features().
	 */
	public String accessibleFeatures;
	public List<AppFeatures> _features;
    public Boolean useNameAsPhotoCaption;
    public Boolean showDiscountedCatalog; 
	
	/**
	 * Column positions are fixed, so they must match the column order of the query that produced
	 * the cursor. Columns 32 and 34 to 37 hold integers, and any nonzero value becomes true.
	 */
	public static Subscriber cursorToSubscriber(Cursor cursor) {
		Subscriber entry = new Subscriber();

		entry.id = cursor.getInt(0);
		entry.name = cursor.getString(1);
		entry.status=cursor.getString(2);
		entry.createdAt=cursor.getString(3);
		entry.modifiedAt=cursor.getString(4);
		entry.telephone=cursor.getString(5);
		entry.userLimit=cursor.getInt(6);
		entry.billingContact=cursor.getString(7);
		entry.billingEmail=cursor.getString(8);
		entry.billingAddress1=cursor.getString(9);
		entry.billingAddress2=cursor.getString(10);
		entry.billingCity=cursor.getString(11);
		entry.billingCountry=cursor.getString(12);
		entry.billingPostalCode=cursor.getString(13);
		entry.billingState=cursor.getString(14);
		entry.appFontColor=cursor.getString(15);
		entry.appTintColor=cursor.getString(16);	
		entry.currencyCode=cursor.getString(17);
		entry.showPricesWithTaxes=cursor.getString(18);
		entry.emailOrdersTo=cursor.getString(19);
		entry.accessibleModules=cursor.getString(20);
		entry.objectId=cursor.getLong(21);
		entry.canCreateCustomers=cursor.getString(22);
		entry.androidVersionCode=cursor.getString(23);
		entry.androidApkDownloadUrl=cursor.getString(24);
		entry.showAllPriceAvailablePerProduct=cursor.getString(25);
		entry.numberOfItemsToDownload=cursor.getInt(26);
		entry.hidePricesOnDevice=cursor.getString(27);
		entry.accessibleFeatures=cursor.getString(28);
		entry.availablePaymentTypes=cursor.getString(29);
		entry.currentBillingPackage=cursor.getInt(30);
		entry.maxCheckInDistance=cursor.getInt(31);
		entry.chargesTaxes=cursor.getInt(32) != 0;
		entry.taxCalcOption=cursor.getString(33);
		entry.customersTaxable=cursor.getInt(34) != 0;
		entry.earlyAdopter=cursor.getInt(35) != 0;
		entry.useNameAsPhotoCaption=cursor.getInt(36)!=0;
		entry.showDiscountedCatalog=cursor.getInt(37) !=0;
		
		
		
		return entry;
	}	
	
	
	/**
	 * Keeps each repository menu whose objectId, written as a decimal string, appears among the
	 * '|' parts of accessibleModules. Example: accessibleModules "3|7" and menus with objectIds 3,
	 * 5 and 7 give menus 3 and 7. The match is on exact text, so a part "03" would not match 3.
	 */
	public List<Menu> getAccessibleMenuItems(){
		
		if (this.accessibleMenuItems == null || this.accessibleMenuItems.size() > 0)
		{
			
			this.accessibleMenuItems = new ArrayList<Menu>();		

			if (this.objectId != -1)
			{
		    	OnSightDbRepository dbRepo=OnSightDbRepository.getInstance();
		    	List<Menu> allMenuItems=dbRepo.getAllMenuItems();
		    	for(Menu m :allMenuItems)
		    	{
		    		// accessibleModules must be non-null whenever objectId is not -1, since it is
		    		// split here for every menu.
		    		ArrayList<String> accessibles = new ArrayList<String>(Arrays.asList(this.accessibleModules.split("\\|")));			    		
		    		if (accessibles.contains(Long.toString(m.objectId)))
		    			this.accessibleMenuItems.add(m);
		    		
		    	}
			}
			else
				this.accessibleMenuItems = new ArrayList<Menu>();
		}
		
    	
    	return accessibleMenuItems;
	}

	/**
	 * True only when the stored text is exactly "true" (case-sensitive) and the HidePricesOnDevice
	 * feature is among features(). hidePricesOnDevice must not be null.
	 */
	public boolean HidePrices() {
		return hidePricesOnDevice.equals("true") && CanAccess(AppFeatures.HidePricesOnDevice);
	}


    /**
     * The field is unboxed here. cursorToSubscriber always sets it, from a nonzero column value.
     */
    public boolean showDiscountedCatalog() {
        return showDiscountedCatalog;
    }
	
	
	public boolean isEarlyAdopter() {   	
       return earlyAdopter;
	}


    public Boolean taxesEnabled(){
        return true;
    }

	
	/**
	 * Every key is read with a getX call, which throws if the key is missing or has the wrong
	 * type. Because the database write comes after all reads, any failure logs, returns false and
	 * stores nothing. Some key names differ from the field names (showPriceWithTaxes,
	 * accessibleModuleIds, showAllPriceAvailblePerProduct, numberOfOrdersToDownload) and must stay
	 * as the payload spells them.
	 */
	public static Boolean syncFromJson(JSONObject jsonObject){
      try {
 
    	  long objectId = jsonObject.getInt("objectId");
    	  String name =jsonObject.getString("name");
    	  String status =jsonObject.getString("status");
    	  String createdAt =jsonObject.getString("createdAt");
    	  String modifiedAt =jsonObject.getString("modifiedAt");
    	  String telephone =jsonObject.getString("telephone");
    	  int userLimit =jsonObject.getInt("userLimit");
    	  String billingContact =jsonObject.getString("billingContact");
    	  String billingEmail =jsonObject.getString("billingEmail");
    	  String billingAddress1 =jsonObject.getString("billingAddress1");
    	  String billingAddress2 =jsonObject.getString("billingAddress2");
    	  String billingCity =jsonObject.getString("billingCity");
    	  String billingCountry =jsonObject.getString("billingCountry");
    	  String billingPostalCode =jsonObject.getString("billingPostalCode");
    	  String  billingState= jsonObject.getString("billingState");
    	 String appFontColor =jsonObject.getString("appFontColor");
    	  String appTintColor =jsonObject.getString("appTintColor");
    	  String currencyCode =jsonObject.getString("currencyCode");
    	  String showPricesWithTaxes =jsonObject.getString("showPriceWithTaxes");
    	  String emailOrdersTo =jsonObject.getString("emailOrdersTo");
    	  String accessibleModules = jsonObject.getString("accessibleModuleIds");
    	  String canCreateCustomers = jsonObject.getString("canCreateCustomers");
  		  String androidVersionCode = jsonObject.getString("androidVersionCode");
  		  String androidApkDownloadUrl = jsonObject.getString("androidApkDownloadUrl");
  		  String showAllPriceAvailablePerProduct = jsonObject.getString("showAllPriceAvailblePerProduct");
  		  int  numberOfItemsToDownload= jsonObject.getInt("numberOfOrdersToDownload");
  		  String  hidePricesOnDevice= jsonObject.getString("hidePricesOnDevice");
  		  String  accessibleFeatures= jsonObject.getString("accessibleFeatures");
  		  String  availablePaymentTypes= jsonObject.getString("availablePaymentTypes");
  		int  currentBillingPackage= jsonObject.getInt("currentBillingPackage");
  		int  maxCheckInDistance= jsonObject.getInt("maxCheckInDistance");
      Boolean chargesTaxes=jsonObject.getBoolean("chargesTaxes");
      String taxCalcOption=jsonObject.getString("taxCalcOption");
      Boolean customersTaxable=jsonObject.getBoolean("customersTaxable");
      
      Boolean earlyAdopter = jsonObject.getBoolean("earlyAdopter");
      Boolean useNameAsPhotoCaption=jsonObject.getBoolean("useNameAsPhotoCaption");
      Boolean showDiscountedCatalog=jsonObject.getBoolean("showDiscountedCatalog");
      
          // Store the subscriber fields in the local database
    	  OnSightDbRepository dbRepo = OnSightDbRepository.getInstance();
    	  // All arguments are positional, so their order must match the parameter order of
    	  // insertOrUpdateSubscriber.
    	  dbRepo.insertOrUpdateSubscriber(objectId, name, 
      			status, createdAt, modifiedAt,telephone,userLimit,billingContact,
      			billingEmail,billingAddress1,billingAddress2,billingCity,billingCountry,billingPostalCode,
      			billingState, appFontColor,appTintColor,currencyCode,showPricesWithTaxes,emailOrdersTo, 
      			accessibleModules,canCreateCustomers,androidVersionCode,androidApkDownloadUrl,
      			showAllPriceAvailablePerProduct, numberOfItemsToDownload,hidePricesOnDevice,accessibleFeatures, availablePaymentTypes,
      			currentBillingPackage,maxCheckInDistance,chargesTaxes,taxCalcOption,
      			customersTaxable,  earlyAdopter,useNameAsPhotoCaption,showDiscountedCatalog);
      } 
      catch (Exception e) {
    	    Log.e("Entity Synchronization", "Error restoring subscriber " + e.getStackTrace().toString());
    	  return false;
      }
	    
      return true;
} 
	
/**
 * Rebuilds _features on each call when accessibleFeatures has text. Example: "2||5" skips the
 * empty part, parses 2 and 5, and maps each through AppFeatures.getById. A part that is not an
 * integer makes Integer.valueOf throw, and nothing here catches it. When accessibleFeatures is
 * null or empty, the call returns whatever _features already held, which is null if it was never
 * built.
 */
public List<AppFeatures> features() {
	List<Integer> accessible = new ArrayList<Integer>();
	if (accessibleFeatures != null && !accessibleFeatures.equals(""))
	{
		_features= new ArrayList<AppFeatures>();
		ArrayList<String> _accessible=new ArrayList<String>( Arrays.asList(this.accessibleFeatures.split("\\|")));
		accessible=new ArrayList<Integer>();
		
		for(String s:_accessible)
		{
			if (!s.equals(""))
				accessible.add(Integer.valueOf(s));
		}
		for(int j =0; j< accessible.size();j++)
		{
			_features.add(AppFeatures.getById(accessible.get(j)));	
		}
	}
    return _features;
  }

/**
 * Parses once, then serves the cache. Example: "Cash|Card|" gives ["Cash", "Card"]. It returns
 * null when there is no cache and availablePaymentTypes is null or empty.
 */
public List<String> getPaymentMethods() {
	if (_paymentMethods != null )
		return _paymentMethods;
	else if (availablePaymentTypes != null && !availablePaymentTypes.equals(""))
	{
		_paymentMethods= new ArrayList<String>();
		List<String> arr=new ArrayList<String>( Arrays.asList(this.availablePaymentTypes.split("\\|")));
		for(String s:arr)
		{
			if (!s.equals(""))
				_paymentMethods.add(s);
		}
		return _paymentMethods;
	}
	return _paymentMethods;
}
  
  /**
   * A null feature list yields false. features() runs twice here, and each call parses again.
   */
  public boolean CanAccess(AppFeatures feature)
  {
	  return  features() !=null && this.features().contains(feature);
	  
  }

  /**
   * Compares the stored integer with the type codes of five packages: Enterprise, Premier,
   * Unlimited, Business and BusinessUnlimited.
   */
  public boolean HasPackageRights()
  {
	 return currentBillingPackage==BillingPackage.Enterprise.getPackageType() || currentBillingPackage==BillingPackage.Premier.getPackageType()  
			  || currentBillingPackage==BillingPackage.Unlimited.getPackageType()  || currentBillingPackage==BillingPackage.Business.getPackageType()
			  ||
			  currentBillingPackage==BillingPackage.BusinessUnlimited .getPackageType();
  }

    /**
     * A narrower set than HasPackageRights: only Enterprise and Unlimited.
     */
    public boolean HasAdjustPricePackageRights()
    {
        return currentBillingPackage==BillingPackage.Enterprise.getPackageType()
                || currentBillingPackage==BillingPackage.Unlimited.getPackageType();
    }

	/**
	 * Reads the flag from the subscriber held by AppSession, not from this instance's field.
	 */
	public boolean chargesTaxes() {
        return AppSession.getInstance().getCurrentSubscriber().chargesTaxes;
	}

	/**
	 * True only for the exact text "TransactionLevel". taxCalcOption must not be null.
	 */
	public boolean isCustomerTax() {
		if (taxCalcOption.equals("TransactionLevel"))
			return true;
		return false;
	}

}
