/*
 * Models a user row and its access settings, and reaches the database through the
 * OnSightDbRepository singleton for everything beyond its own fields. Rows are built by
 * cursorToUser, which reads columns by fixed position, while syncFromJson takes a server JSON
 * record and writes it straight to the repository without building a User. The customer, form and
 * menu queries are instance methods that pass this user to the repository; some cache their result
 * in private fields for the life of the object, and some query afresh on each call. equals and
 * hashCode both rest on the two names, subscriberId and objectId.
 */
package mivoro.onsight.models;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mivoro.onsight.db.OnSightDbRepository;

import org.json.JSONObject;

public class User
{
    public int Id;
    public String firstName;
    public String surname;
    public String email;
    public String mobile;
    public String approvalCode;
    public String telephone;
    public long objectId;
    public long subscriberId;
    public long customerId;
    public String accessibleModules;
    public String defaultLanguage;
    public String status;
    public String modified_at;
    public String created_at;
    public int accessType;
    public Boolean showPrices;
    public Boolean showMargin;
    public Boolean showMarkup;
    public Boolean showDisc;

    /**
     * Reads columns by position, so the query feeding the cursor must select them in exactly this
     * order, 0 through 21. The flags at 18 to 21 are stored as integers: any nonzero value becomes
     * true, so 1 and -1 both give true and only 0 gives false.
     */
    public static User cursorToUser(Cursor cursor)
    {
        User user = new User();
        user.Id = cursor.getInt(0);
        user.firstName = cursor.getString(1);
        user.surname = cursor.getString(2);
        user.status = cursor.getString(3);
        user.email = cursor.getString(4);
        user.mobile = cursor.getString(5);
        user.telephone = cursor.getString(6);
        user.accessType = cursor.getInt(7);
        user.subscriberId = cursor.getLong(8);
        user.created_at = cursor.getString(9);
        user.modified_at = cursor.getString(10);
        user.accessibleModules = cursor.getString(11);
        user.objectId = cursor.getLong(12);
        user.customerId = cursor.getLong(13);
        user.defaultLanguage = cursor.getString(14);
        user.maxDiscPerc = cursor.getDouble(15);
        user.minMarginPerc = cursor.getDouble(16);
        user.approvalCode = cursor.getString(17);

        user.showPrices = cursor.getInt(18) != 0;
        user.showMargin = cursor.getInt(19) != 0;
        user.showMarkup = cursor.getInt(20) != 0;
        user.showDisc = cursor.getInt(21) != 0;

        return user;
    }

    private List<SubscriberAccount> accessibleCustomers;

    /**
     * Queries on every call and stores the result; getRecentAccessibleCustomers writes the same
     * field, so the field holds whichever of the two ran last.
     */
    public List<SubscriberAccount> getAccessibleCustomers()
    {
        accessibleCustomers = OnSightDbRepository.getInstance().getCustomersAccessibleToUser(this);
        return accessibleCustomers;
    }

    private List<SubscriberAccount> assignedCustomers;

    /**
     * Loaded once per User object and reused afterward, so assignments changed in the database
     * after the first call are not seen by this instance.
     */
    public List<SubscriberAccount> getAssignedCustomers()
    {
        if (assignedCustomers == null)
        {
            assignedCustomers = OnSightDbRepository.getInstance().getCustomersAssignedToUser(this);
        }

        return assignedCustomers;
    }

    public List<SubscriberAccount> getRecentAccessibleCustomers()
    {
        accessibleCustomers = OnSightDbRepository.getInstance().getRecentCustomersAccessibleToUser(this);
        return accessibleCustomers;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof User))
        {
            return false;
        }
        User user = (User) o;

        // Two users match when first name, surname, subscriberId and objectId all match; hashCode
        // mixes exactly these four fields, so matching users hash alike.
        return !(!this.firstName.equals(user.firstName) || !this.surname.equals(user.surname) || this.subscriberId != user.subscriberId || this.objectId != user.objectId);

    }

    @Override
    public int hashCode()
    {
        int hash = 17;
        // Folds the high 32 bits of each long into the low 32 before the int cast, the same mixing
        // Long.hashCode uses, so ids that differ only above bit 31 still change the hash.
        hash = 31 * hash + (int) (this.objectId ^ (this.objectId >>> 32));
        hash = 31 * hash + (int) (this.subscriberId ^ (this.subscriberId >>> 32));
        hash = 31 * hash + (this.firstName == null ? 0 : this.firstName.hashCode());
        hash = 31 * hash + (this.surname == null ? 0 : this.surname.hashCode());
        return hash;
    }

    /**
     * Any missing key or wrong type makes a getter throw JSONException, caught below, so one bad
     * field skips the whole record and returns false with nothing written. The JSON key lastName
     * feeds surname, and accessibleModuleIds feeds accessibleModules.
     */
    public static Boolean syncFromJson(JSONObject entity)
    {
        try
        {
            long objectId = entity.getInt("objectId");
            String firstName = entity.getString("firstName");
            String surname = entity.getString("lastName");
            String status = entity.getString("status");
            String email = entity.getString("email");
            String mobile = entity.getString("mobile");
            String telephone = entity.getString("telephone");
            int accessType = entity.getInt("accessType");
            long subscriberId = entity.getLong("subscriberId");
            String created_at = entity.getString("createdAt");
            String modified_at = entity.getString("modifiedAt");
            String accessibleModules = entity.getString("accessibleModuleIds");
            long customerId = entity.getLong("customerId");
            String defaultLanguage = entity.getString("defaultLanguage");
            double maxDiscPerc = entity.getDouble("maxDiscPerc");
            double minMarginPerc = entity.getDouble("minMarginPerc");
            String approvalCode = entity.getString("approvalCode");

            boolean showPrices = entity.getBoolean("showPrices");
            boolean showMargin = entity.getBoolean("showMargin");
            boolean showMarkup = entity.getBoolean("showMarkup");
            boolean showDisc = entity.getBoolean("showDisc");

            OnSightDbRepository.getInstance().insertOrUpdateUser(firstName,surname,status,email,mobile,telephone,accessType,subscriberId,created_at,modified_at,accessibleModules,objectId,customerId,defaultLanguage,maxDiscPerc,minMarginPerc,approvalCode,showPrices,showMargin,showMarkup,showDisc);
            return true;
        } catch (Exception e)
        {
            Log.e("Entity Synchronization", "Error restoring user " + e.getStackTrace().toString());
            return false;
        }
    }

    /**
     * Always keeps the separating space: a null first name gives a leading space and a null
     * surname a trailing one, so firstName Ann with a null surname gives 'Ann '.
     */
    public String getName()
    {
        if (this.firstName == null && this.surname == null)
        {
            return " ";
        }
        if (this.firstName == null)
        {
            return " " + this.surname;
        }
        if (this.surname == null)
        {
            return this.firstName + " ";
        }

        return this.firstName + " " + this.surname;
    }

    /**
     * Every nonzero accessType counts as administrator, not just one value.
     */
    public boolean getIsAdministrator()
    {
        return this.accessType == 0?false:true;
    }

    public double maxDiscPerc;

    public double minMarginPerc;

    public double getMinMarginPerc()
    {
        return minMarginPerc == -1 ? -1 : minMarginPerc;
    }

    public double getMaxDiscPerc()
    {
        return maxDiscPerc == -1 ? -1 : maxDiscPerc;
    }

    public boolean IsCustomerLogin()
    {
        // A nonzero customerId marks a customer login; AppSession.getCurrentUser then selects that
        // customer.
        return this.customerId != 0;
    }

    /**
     * Builds a pipe-joined id list for the repository, so forms 4 and 9 give '4|9|' with a
     * trailing pipe. It then sets checked on each passed form whose id appears among the returned
     * responses and fails if any form stays unchecked. The flags are set on the caller's objects
     * and are only ever set to true, never cleared here. With an empty form list, the answer
     * depends only on whether the query returns any row.
     */
    public boolean hasCompletedSpecifiedForms(List<SubscriberForm> forms)
    {
        String formIds = "";

        for (SubscriberForm item : forms)
        {
            formIds+=item.objectId + "|";
        }

        List<SubscriberFormResponse> formResponses = OnSightDbRepository.getInstance().getFormResponsesByUserForms(this, formIds);

        if (formResponses.size() == 0)
        {
            return false;
        }

        for (SubscriberForm item : forms)
        {
            for (SubscriberFormResponse formItem : formResponses)
            {
                if (item.objectId == formItem.formId)
                {
                    item.checked = true;
                }
            }
        }

        for (SubscriberForm item : forms)
        {
            if (item.checked == false)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Same matching as hasCompletedSpecifiedForms, but the repository also filters responses by
     * the given activity instance.
     */
    public boolean hasCompletedSpecifiedFormsForActivityInstance(List<SubscriberForm> forms, ScheduledActivityInstance activity)
    {
        String formIds = "";

        for (SubscriberForm item : forms)
        {
            formIds+=item.objectId + "|";
        }

        List<SubscriberFormResponse> formResponses = OnSightDbRepository.getInstance().getFormResponsesByUserScheduledActivityInstanceForms(this, activity, formIds);

        if (formResponses.size() == 0)
        {
            return false;
        }

        for (SubscriberForm item : forms)
        {
            for (SubscriberFormResponse formItem : formResponses)
            {
                if (item.objectId == formItem.formId)
                {
                    item.checked = true;
                }
            }
        }

        for (SubscriberForm item : forms)
        {
            if (item.checked == false)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * True once at least one response exists for this user and form.
     */
    public boolean hasCompletedSpecifiedForm(SubscriberForm form)
    {
        List<SubscriberFormResponse> formResponses = OnSightDbRepository.getInstance().getFormResponsesBySubscriberUserForm(this, form);

        if (formResponses.size() == 0)
        {
            return false;
        }

        return true;
    }


    private List<Menu> userAccessibleMenuItems;

    public List<Menu> getUserAccessibleMenuItems()
    {
        if( (userAccessibleMenuItems == null)||(userAccessibleMenuItems.size() > 0))
        {
            userAccessibleMenuItems = new ArrayList<Menu>();

            // An objectId of -1 yields an empty menu list without querying the repository.
            if (this.objectId == -1)
            {
                userAccessibleMenuItems = new ArrayList<Menu>();
            } else
            {
                for (Menu item : OnSightDbRepository.getInstance().getAllMenuItems())
                {
                    // split takes a regex, so the pipe is escaped; modules stored as '3|7' give
                    // ids 3 and 7, and a menu item is kept when its objectId as text is one of
                    // them.
                    List<String> ids = Arrays.asList(accessibleModules.split("\\|"));

                    if (ids.contains(Long.toString(item.objectId)))
                    {
                        userAccessibleMenuItems.add(item);
                    }

                }
            }
        }

        return userAccessibleMenuItems;
    }

    public void updateUserDeviceLanguage(String deviceLanguage)
    {
        OnSightDbRepository repository = OnSightDbRepository.getInstance();
        repository.updateUserDeviceLanguage(this.objectId, deviceLanguage);
    }

    public boolean hasValidApprovePassword(long subscriberId, String password)
    {
        OnSightDbRepository repository = OnSightDbRepository.getInstance();
        return repository.hasValidApprovePassword(subscriberId, password);
    }
}
