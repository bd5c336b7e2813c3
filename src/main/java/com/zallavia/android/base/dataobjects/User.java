/*
 * Persistent user record that ORMLite maps to the "user" table; it is also Serializable so
 * instances can be passed between components. It holds profile, account, server-link and display
 * fields, and the default-user flag drives both the relation type and every access check near the
 * end. Full name and first/last parts are kept together: setName fills the parts, and getName
 * prefers them. Equality and hashing depend only on serverId, so two records that both have
 * serverId 0 compare equal whatever their other fields hold.
 */
package com.zallavia.android.base.dataobjects;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "user")
public class User implements Serializable {
    /**
     * Column names for query builders; the three unrenamed ones equal their field names because
     * those fields use ORMLite's default column naming.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_USERNAME = "name";
    public static final String FIELD_ACCOUNT = "email";
    public static final String FIELD_DEFAULT = "defaultUser";
    
    /**
     * ORMLite fills this on insert, so it stays 0 on a record that has not been saved.
     */
    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField
    String name;
    
    @DatabaseField
    String firstName;

    @DatabaseField
    String lastName;

    @DatabaseField
    String phone;

    @DatabaseField
    String email;

    @DatabaseField
    String passwordMD5;

    @DatabaseField
    String imageName;

    /**
     * Set when the object is built; there is no setter, so only ORMLite loading a row by
     * reflection replaces it.
     */
    @DatabaseField
    Date created = new Date();

    @DatabaseField
    boolean defaultUser;

    @DatabaseField
    boolean defaultSyncTo = false;

    @DatabaseField
    String country;

    @DatabaseField
    String zipCode;

    @DatabaseField
    int birthYear;

    @DatabaseField
    int inviterId;

    @DatabaseField
    int serverId;

    /**
     * Stored under "activeItem", not "active", so raw queries must use that column name.
     */
    @DatabaseField(columnName = "activeItem")
    boolean active = true;

    @DatabaseField
    int gender;

    @DatabaseField
    int weight;

    @DatabaseField
    int weightType;

    /**
     * Defaults to 0, the first of the platform codes declared below.
     */
    @DatabaseField(columnName = "platform_id")
    int platformId = 0;

    @DatabaseField(columnName = "national_id")
    String nationalId;

    @DatabaseField(columnName = "national_id_country")
    String nationalIdCountry;

    @DatabaseField
    boolean notifiedOnNotRegister;

    @DatabaseField
    String promoCode;

    @DatabaseField
    String inviteCode;

    /**
     * Starts as UNDEFINED; setDefaultUser overwrites it on every call.
     */
    @DatabaseField
    RELATION_TYPE relationType = RELATION_TYPE.UNDEFINED;

    @DatabaseField
    boolean syncOnly;

    @DatabaseField
    String facebookId;

    @DatabaseField
    boolean isPendingUser;

    /**
     * Private fields are still persisted because ORMLite reads and writes fields by reflection.
     */
    @DatabaseField
    private boolean isWatchUser;

    @DatabaseField
    private String authToken;

    @DatabaseField
    private String weldeNorPublicToken;

    @DatabaseField
    String medFriendEmail;

    @DatabaseField
    private int colorId;

    @DatabaseField
    private int backgroundId;




    /**
     * Returns "" instead of null so getName and isNameEmpty can test and concatenate without
     * getting the text "null".
     */
    public String getFirstName() {
        return firstName == null ? "" : firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName == null ? "" : lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getWeightType() {
        return weightType;
    }

    /**
     * Caps the value at 1 but leaves lower values alone: 5 becomes 1, 1 stays 1, 0 stays 0, -2
     * stays -2.
     */
    public void setWeightType(int weightType) {
        this.weightType = (weightType > 1) ? 1 : weightType;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * Uses the stored name only when both parts are empty, and that stored name may be null;
     * otherwise it joins the parts with a space, so first "Ana" with no last name gives "Ana ".
     */
    public String getName() {
        if (TextUtils.isEmpty(getFirstName()) && TextUtils.isEmpty(getLastName())) {
            return name;
        } else {
            return getFirstName() + " " + getLastName();
        }
    }

    /**
     * First and last parts are overwritten only when splitName yields two or more parts; with a
     * single part they keep their earlier values, and getName keeps returning those as long as
     * either one is non-empty.
     */
    public void setName(String name) {
        try {
            String[] nameParts = StringHelper.splitName(name);
            if (nameParts.length > 1) {
                setFirstName(nameParts[0]);
                setLastName(nameParts[1]);
            }
        } catch (Exception e) {
            // Any exception from splitting is logged and swallowed, so the full name below is
            // still stored.
            Mlog.d("User", "can't parse to first and last name");
        }

        // Runs after the split attempt whatever its outcome, so the raw name is always kept as the
        // fallback for getName.
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getCreated() {
        return created;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public boolean isSyncOnly() {
        return syncOnly;
    }

    public void setSyncOnly(boolean syncOnly) {
        this.syncOnly = syncOnly;
    }

    public boolean isDefaultUser() {
        return defaultUser;
    }

    /**
     * Also resets the relation type, so setDefaultUser(false) discards an earlier MED_FRIEND or
     * INTERNAL value; call setRelationType afterwards when both must be set.
     */
    public void setDefaultUser(boolean defaultUser) {
        this.defaultUser = defaultUser;

        //Default users should have default relation type 'Me'
        if(defaultUser){
            setRelationType(RELATION_TYPE.ME);
        } else {
            setRelationType(RELATION_TYPE.UNDEFINED);
        }
    }

    public boolean isDefaultSyncTo() {
        return defaultSyncTo;
    }

    public void setDefaultSyncTo(boolean defaultSyncTo) {
        this.defaultSyncTo = defaultSyncTo;
    }


    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Comparison ignores case, and a null country gives false because equalsIgnoreCase(null)
     * returns false.
     */
    public boolean isUS() {
        return "US".equalsIgnoreCase(getCountry());
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getPasswordMD5() {
        return passwordMD5;
    }

    public void setPasswordMD5(String passwordMD5) {
        this.passwordMD5 = passwordMD5;
    }

    public int getBirthYear() {
        return birthYear;
    }

    public void setBirthYear(int birthYear) {
        this.birthYear = birthYear;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public int getInviterId() {
        return inviterId;
    }

    public void setInviterId(int inviterId) {
        this.inviterId = inviterId;
    }

    public int getPlatformId() {
        return platformId;
    }

    public void setPlatformId(int platformId) {
        this.platformId = platformId;
    }

    public String getNationalId() {
        return nationalId;
    }

    public void setNationalId(String nationalId) {
        this.nationalId = nationalId;
    }

    public String getNationalIdCountry() {
        return nationalIdCountry;
    }

    public void setNationalIdCountry(String nationalIdCountry) {
        this.nationalIdCountry = nationalIdCountry;
    }

    public boolean isNotifiedOnNotRegister() {
        return notifiedOnNotRegister;
    }

    public void setNotifiedOnNotRegister(boolean notifiedOnNotRegister) {
        this.notifiedOnNotRegister = notifiedOnNotRegister;
    }

    /**
     * Codes stored in the gender field.
     */
    public static final int SEX_UNDEFINED = 0;
    public static final int SEX_FEMALE = 1;
    public static final int SEX_MALE = 2;
    public static final int SEX_OTHER = 3;

    /**
     * Codes stored in platformId.
     */
    public static final int PLATFORM_ZALLAVIA = 0;
    public static final int PLATFORM_JANSSEN = 1;
    public static final int PLATFORM_JANSSEN_TEST = 2;
    public static final int PLATFORM_RHEUMATOLOGY = 3;

    public boolean isPendingUser() {
        return isPendingUser;
    }

    public void setPendingUser(boolean isPendingUser) {
        this.isPendingUser = isPendingUser;
    }


    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public boolean isWatchUser() {
        return isWatchUser;
    }

    public void setIsWatchUser(boolean isWatchUser) {
        this.isWatchUser = isWatchUser;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getWeldeNorPublicToken() {
        return weldeNorPublicToken;
    }

    public void setWeldeNorPublicToken(String weldeNorPublicToken) {
        this.weldeNorPublicToken = weldeNorPublicToken;
    }

    /**
     * Prints only id and creation time, e.g. "id: 5, date: " followed by created in dd/MM/yyyy
     * HH:mm:ss.S form.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("id: ").append(id);
        // A new formatter is built on each call; Locale.ENGLISH keeps the digits independent of
        // the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.S", Locale.ENGLISH);
        buffer.append(", ").append("date: ").append(dateFormat.format(created));
        return buffer.toString();
    }

    public RELATION_TYPE getRelationType() {
        return relationType;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setRelationType(RELATION_TYPE relationType) {
        this.relationType = relationType;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    /**
     * These relation checks exclude the default user, so a relation type set after
     * setDefaultUser(true) never counts for that user.
     */
    public boolean isMedFriendRelation() {
        return getRelationType() == RELATION_TYPE.MED_FRIEND && !isDefaultUser();
    }

    public boolean isInternalRelation() {
        return getRelationType() == RELATION_TYPE.INTERNAL && !isDefaultUser();
    }

    public boolean isInternalNotmineRelation() {
        return getRelationType() == RELATION_TYPE.INTERNAL_NOT_MINE && !isDefaultUser();
    }

    public int getBackgroundId() {
        return backgroundId;
    }

    public int getColorId() {
        return colorId;
    }

    public void setBackgroundId(int backgroundId) {
        this.backgroundId = backgroundId;
    }

    public void setColorId(int colorId) {
        this.colorId = colorId;
    }

    public String getMedFriendEmail() {
        return medFriendEmail;
    }

    public void setMedFriendEmail(String medFriendEmail) {
        this.medFriendEmail = medFriendEmail;
    }

    /**
     * Besides null or "", a stored name that is a single space counts as empty, while "Ana " does
     * not.
     */
    public boolean isNameEmpty() {
        String name = getName();
        return TextUtils.isEmpty(name) || " ".equals(name);
    }

    /**
     * Feed, appointments, doctors, measurements and invite-code access are all granted to the
     * default user alone.
     */
    public boolean hasFeedAccess() {
        return isDefaultUser();
    }

    public boolean hasAppointmentsAccess() {
        return isDefaultUser();
    }

    public boolean hasDoctorsAccess() {
        return isDefaultUser();
    }

    public boolean hasMeasurementsAccess() {
        return isDefaultUser();
    }

    /**
     * An internal relation gets both this and the limited check below, while the default user gets
     * only this one.
     */
    public boolean hasSuperFabAccess() {
        return isDefaultUser() || isInternalRelation();
    }

    public boolean hasLimitedSuperFabAccess() {
        return isInternalRelation();
    }

    public boolean hasInviteCodeAccess() {
        return isDefaultUser();
    }

    /**
     * Built from serverId alone to stay consistent with equals: serverId 7 gives 31 * 1 + 7 = 38.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + serverId;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so an instance of a subclass never equals a plain User even with the
        // same serverId.
        if (getClass() != obj.getClass())
            return false;
        User other = (User) obj;
        // serverId is the only field compared; id, names and email play no part.
        if (serverId != other.serverId)
            return false;
        return true;
    }

    /**
     * ORMLite's default enum persister stores the constant's name, so renaming a constant breaks
     * rows already saved under the old name.
     */
    public enum RELATION_TYPE {
        ME,
        MED_FRIEND,
        INTERNAL,
        INTERNAL_NOT_MINE,
        UNDEFINED
    }

}
