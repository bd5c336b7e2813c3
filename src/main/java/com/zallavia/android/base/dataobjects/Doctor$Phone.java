package com.zallavia.android.base.dataobjects;

import android.content.Context;

import com.zallavia.android.pain.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Type is stored as a fixed English key; display strings are localized and mapped both ways.
 */
public class Doctor$Phone implements Serializable {

    public static final String TYPE_MOBILE = "Mobile";
    public static final String TYPE_OFFICE = "Office";
    public static final String TYPE_EMERGENCY = "Emergency";

    private String number;
    private String type;

    public void setNumber(String number) { this.number = number; }
    public void setType(String type) { this.type = type;  }

    public Doctor$Phone(String number, String type){
        this.number = number;
        this.type = type;
    }

    public String getNumber() { return number; }
    public String getType() { return type; }

    public String getDisplayType(Context context) {
        return getDisplayType(context, this.type);
    }

    /**
     * Returns null for a type outside the three known keys.
     */
    public static String getDisplayType(Context context, String type){
        Map<String, String> types = new HashMap<>();
        types.put(TYPE_MOBILE, context.getString(R.string.doctor_phone_type_mobile));
        types.put(TYPE_OFFICE, context.getString(R.string.doctor_phone_type_office));
        types.put(TYPE_EMERGENCY, context.getString(R.string.doctor_phone_type_emergency));

        return (String)types.get(type);
    }

    /**
     * Reverse lookup from the current locale's label; a label from another locale gives null.
     */
    public static String getTypeFromDisplay(Context context, String displayType){
        Map<String, String> types = new HashMap<>();
        types.put(context.getString(R.string.doctor_phone_type_mobile), TYPE_MOBILE);
        types.put(context.getString(R.string.doctor_phone_type_office), TYPE_OFFICE);
        types.put(context.getString(R.string.doctor_phone_type_emergency), TYPE_EMERGENCY);

        return (String)types.get(displayType);
    }

    /**
     * Equal when number and type match, nulls included; hashCode is not overridden, so hashed
     * collections won't treat equal phones as the same key.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Doctor$Phone)) return false;

        Doctor$Phone that = (Doctor$Phone) o;

        boolean isSameNumber = (this.number != null) ? this.number.equals(that.number) : that.number == null;
        boolean isSameType = (this.type != null) ? this.type.equals(that.type) : that.type == null;

        return (isSameNumber && isSameType);
    }
}
