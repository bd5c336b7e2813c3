/*
 * Persistent doctor record, stored by ORMLite and mapped to JSON by Gson, whose phone numbers live
 * in three flat number/type column pairs. addPhone reads those slots into a list of Phone values,
 * appends to it and rewrites the slots in list order, so the list is the working form and the
 * columns are the stored one. equals and hashCode depend on the id alone. Phone translates between
 * stored type constants and localized labels, and DoctorsComparator orders doctors by name,
 * ignoring case.
 */
package com.zallavia.android.base.dataobjects;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.pain.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@DatabaseTable(tableName="zallaviaDoctor")
public class Doctor implements Serializable {
	public static final String DOCTOR_ID = "id";
	public static final String USER_ID = "userId";
	public static final String PHONE = "phoneNumber";
	public static final String DEFAULT_IMAGE_NAME = "man_doctor";
	/**
	 * addPhone enforces this cap, which matches the three slot pairs below.
	 */
	public static final int MAX_PHONE_NUMBERS = 3;

	@DatabaseField(id = true, columnName = DOCTOR_ID)
	@SerializedName("id")
	private String  id;

	@DatabaseField
	@SerializedName("name")
	private String name;

	@DatabaseField
	@SerializedName("email")
	private String email;

	@DatabaseField
	@SerializedName("address")
	private String address;

	/**
	 * The first number is stored under the column "phoneNumber", while its JSON key is "phone1".
	 */
	@DatabaseField(columnName = PHONE)
	@SerializedName("phone1")
	private String phone1;

	@DatabaseField
	@SerializedName("phone1type")
	private String phoneType1;

	@DatabaseField
	@SerializedName("phone2")
	private String phone2;

	@DatabaseField
	@SerializedName("phone2type")
	private String phoneType2;

	@DatabaseField
	@SerializedName("phone3")
	private String phone3;

	@DatabaseField
	@SerializedName("phone3type")
	private String phoneType3;

	@DatabaseField(columnName = USER_ID)
	@SerializedName("userId")
	private int userId;

	@DatabaseField
	@SerializedName("speciality")
	private String speciality;

	@DatabaseField
	@SerializedName("avatar")
	private String imageName;

	public Doctor() {}
	/**
	 * Sets the default user's server id and the default avatar, and assigns a random UUID id only
	 * when asked.
	 */
	public Doctor(boolean doAutoGenerateId) {
		if (doAutoGenerateId )
			setNewUniqueId();

		this.userId = DatabaseManager.getInstance().getDefaultUser().getServerId();
		this.imageName = DEFAULT_IMAGE_NAME;
	}

	private void setNewUniqueId() { this.id = UUID.randomUUID().toString(); }

	public String getId() { return id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getEmail() { return email; }
	public void setEmail(String email) {	this.email = email;}
	/**
	 * Any name not listed in Config.doctorAvatarResources, null included, reads back as
	 * DEFAULT_IMAGE_NAME, and the stored value stays as it is.
	 */
	public String getImageName() { return (Arrays.asList(Config.doctorAvatarResources).contains(imageName)) ? imageName : DEFAULT_IMAGE_NAME; }
	public void setImageName(String imageName) { this.imageName = imageName; }

	public int getUserId() {	return userId; }
	public void setUserId(int userId) { this.userId = userId; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getSpeciality() {	return speciality; }
	public void setSpeciality(String speciality) { this.speciality = speciality; }

	public void addPhone(String number, String type){
		addPhone(new Phone(number, type));
	}

	/**
	 * Works from the currently filled slots, so gaps close up. With phone1 and phone3 filled, the
	 * list has two entries, the new phone makes three, and all three are rewritten into slots 1 to
	 * 3. With three phones already present, the call does nothing.
	 */
	public void addPhone(Phone phone){
		List<Phone> doctorPhones = getDoctorPhonesArray();
		if(doctorPhones.size() < MAX_PHONE_NUMBERS){
			doctorPhones.add(phone);
			updatePhonesMembers(doctorPhones);
		}
	}

	/**
	 * Afterwards getDoctorPhonesArray returns an empty list.
	 */
	public void clearAllPhones(){
		phone1 = null;
		phone2 = null;
		phone3 = null;
		phoneType1 = null;
		phoneType2 = null;
		phoneType3 = null;
	}

	/**
	 * A null or empty list returns before clearing, so the existing slots stay. The switch has no
	 * breaks: size 3 fills slot 3, then slot 2, then slot 1. A list longer than three matches no
	 * case and leaves every slot cleared.
	 */
	private void updatePhonesMembers(List<Phone> phones){

		if(phones == null || phones.isEmpty()){
			return;
		}

		//reset phones members
		clearAllPhones();

		switch (phones.size()){
			case 3:
				Phone dp3 = phones.get(2);
				phone3 = dp3.getNumber();
				phoneType3 = dp3.getType();
			case 2:
				Phone dp2 = phones.get(1);
				phone2 = dp2.getNumber();
				phoneType2 = dp2.getType();
			case 1:
				Phone dp1 = phones.get(0);
				phone1 = dp1.getNumber();
				phoneType1 = dp1.getType();
		}

	}

	/**
	 * A slot counts only when both its number and its type are non-empty. A pair missing either
	 * half is skipped here and disappears the next time addPhone rewrites the slots.
	 */
	public List<Phone> getDoctorPhonesArray(){
		List<Phone> doctorPhonesArray = new ArrayList<Phone>();
		if(!TextUtils.isEmpty(phone1) && !TextUtils.isEmpty(phoneType1)){
			doctorPhonesArray.add(new Phone(phone1,phoneType1));
		}
		if(!TextUtils.isEmpty(phone2) && !TextUtils.isEmpty(phoneType2)){
			doctorPhonesArray.add(new Phone(phone2,phoneType2));
		}
		if(!TextUtils.isEmpty(phone3) && !TextUtils.isEmpty(phoneType3)){
			doctorPhonesArray.add(new Phone(phone3,phoneType3));
		}
		return doctorPhonesArray;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Doctor)) return false;

		Doctor doctor = (Doctor) o;

		// Two doctors that both have null ids compare equal, and hashCode follows the same id-only
		// rule.
		if (id != null ? !id.equals(doctor.id) : doctor.id != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

    public static class Phone implements Serializable {

        public static final String TYPE_MOBILE = "Mobile";
        public static final String TYPE_OFFICE = "Office";
        public static final String TYPE_EMERGENCY = "Emergency";

        private String number;
        private String type;

        public void setNumber(String number) { this.number = number; }
        public void setType(String type) { this.type = type;  }

        public Phone(String number, String type){
            this.number = number;
            this.type = type;
        }

        public String getNumber() { return number; }
        public String getType() { return type; }

        public String getDisplayType(Context context) {
            return getDisplayType(context, this.type);
        }

        /**
         * A type outside the three constants yields null, and the map is rebuilt from the
         * context's strings on every call.
         */
        public static String getDisplayType(Context context, String type){
            Map<String, String> types = new HashMap<>();
            types.put(TYPE_MOBILE, context.getString(R.string.doctor_phone_type_mobile));
            types.put(TYPE_OFFICE, context.getString(R.string.doctor_phone_type_office));
            types.put(TYPE_EMERGENCY, context.getString(R.string.doctor_phone_type_emergency));

            return types.get(type);
        }

        /**
         * Reverses getDisplayType: a localized label maps back to its constant, and any other
         * label yields null.
         */
        public static String getTypeFromDisplay(Context context, String displayType){
            Map<String, String> types = new HashMap<>();
            types.put(context.getString(R.string.doctor_phone_type_mobile), TYPE_MOBILE);
            types.put(context.getString(R.string.doctor_phone_type_office), TYPE_OFFICE);
            types.put(context.getString(R.string.doctor_phone_type_emergency), TYPE_EMERGENCY);

            return types.get(displayType);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Phone)) return false;

            Phone that = (Phone) o;

            // The comparison is null-safe, so two null numbers count as the same.
            boolean isSameNumber = (this.number != null) ? this.number.equals(that.number) : that.number == null;
            boolean isSameType = (this.type != null) ? this.type.equals(that.type) : that.type == null;

            return (isSameNumber && isSameType);
        }
    }

    public static class DoctorsComparator implements Comparator<Doctor> {

    	@Override
    	public int compare(Doctor o1, Doctor o2) {
    		// Both names must be non-null, and the comparison ignores case, so "smith" and "Smith"
    		// compare as 0.
    		return o1.getName().compareToIgnoreCase(o2.getName());
    	}

    }
}
