/*
 * Holds the values a user enters for a new contact before it has a server identity. The
 * constructor takes every editable field, sets objectId to -1 instead of a server-issued id, and
 * copies createdAt into modifiedAt. id is not set by the constructor and stays 0 unless assigned
 * later.
 */
package mivoro.onsight.models;

/**
 * Address fields use the names mailingAddLine1, mailingAddLine2 and mailingCode, unlike Contact's
 * mailingAddress1, mailingAddress2 and mailingPostalCode, so values must be mapped field by field
 * between the two.
 */
public class ContactCreateModel {


    public long subscriberId;
    public int id;
    public long objectId;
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
    public String mailingAddLine1;
    public String mailingAddLine2;
    public String mailingCity;
    public String mailingCountry;
    public String mailingCode;
    public String mailingState;
    public String createdAt;
    public String modifiedAt;
    public String uniqueId;
    public String accountUniqueId;
    public boolean isPrimary;


    public ContactCreateModel(long subscriberId, String name, String surname, long accountId, long reportsToId, String telephone, String mobile, String email, String secondaryEmail, String status, String contactType, String dateOfBirth, String jobTitle, String mailingAddLine1, String mailingAddLine2, String mailingCity, String mailingCountry, String mailingCode, String mailingState, String createdAt, String uniqueId, String accountUniqueId, boolean isPrimary) {
        this.subscriberId = subscriberId;
        // Starts at -1, a value no server id takes here, until the server assigns the real id.
        this.objectId = -1;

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
        this.createdAt = createdAt;
        // A new record is treated as last modified when it was created, so both timestamps start
        // equal.
        this.modifiedAt = createdAt;
        this.uniqueId = uniqueId;
        this.accountUniqueId = accountUniqueId;
        this.isPrimary = isPrimary;

    }
}
