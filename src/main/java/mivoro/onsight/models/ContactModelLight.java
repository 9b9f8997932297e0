/*
 * Carries an existing contact's editable fields, keyed by id, without the lazy relations or JSON
 * handling of Contact. The constructor copies each argument into the field of the same name. It
 * has modifiedAt but no createdAt, since it describes changes to a record that already exists.
 */
package mivoro.onsight.models;

public class ContactModelLight {


    /**
     * Identifies the contact being edited; unlike ContactCreateModel, this value comes from the
     * caller instead of a placeholder.
     */
    public long id;
    public long subscriberId;
    public String name;
    public String surname;
    public long accountId;
    public long reportsToId;
    public String telephone;
    public String mobile;
    public String email;
    public String secondaryEmail;
    public String status;
    public String contactType;
    public String dateOfBirth;
    public String jobTitle;
    /**
     * Uses the same address field names as ContactCreateModel, mailingAddLine1, mailingAddLine2
     * and mailingCode, which differ from Contact's, so conversion to Contact needs explicit
     * mapping.
     */
    public String mailingAddLine1;
    public String mailingAddLine2;
    public String mailingCity;
    public String mailingCountry;
    public String mailingCode;
    public String mailingState;
    public String modifiedAt;
    public String uniqueId;
    public String accountUniqueId;
    public boolean isPrimary;


    /**
     * Every field is supplied by the caller and nothing is derived. The argument order places id
     * and subscriberId first and modifiedAt after the address fields; positional calls must follow
     * it exactly.
     */
    public ContactModelLight(long id,long subscriberId, String name, String surname, long accountId, long reportsToId, String telephone, String mobile, String email, String secondaryEmail, String status, String contactType, String dateOfBirth, String jobTitle, String mailingAddLine1, String mailingAddLine2, String mailingCity, String mailingCountry, String mailingCode, String mailingState, String modifiedAt, String uniqueId, String accountUniqueId, boolean isPrimary) {

        this.id = id;
        this.subscriberId = subscriberId;
        this.name = name;
        this.surname = surname;
        this.accountId = accountId;
        this.reportsToId = reportsToId;
        this.telephone = telephone;
        this.mobile = mobile;
        this.email = email;
        this.secondaryEmail = secondaryEmail;
        this.status = status;
        this.contactType = contactType;
        this.dateOfBirth = dateOfBirth;
        this.jobTitle = jobTitle;
        this.mailingAddLine1 = mailingAddLine1;
        this.mailingAddLine2 = mailingAddLine2;
        this.mailingCity = mailingCity;
        this.mailingCountry = mailingCountry;
        this.mailingCode = mailingCode;
        this.mailingState = mailingState;
        this.modifiedAt = modifiedAt;
        this.uniqueId = uniqueId;
        this.accountUniqueId = accountUniqueId;
        this.isPrimary = isPrimary;

    }
}
