/*
 * Holds one medication schedule as an ORMLite row in the "schedulegroup" table, and also as the
 * target of server JSON through the nested ScheduleGroupDeserializer. Persisted columns keep the
 * schedule shape: days, everyXDays, the hours string, the quantity string, cycle fields and refill
 * counts. The methods derive views from those columns: a parsed quantity array cached in
 * quantityArr, a CycleData object rebuilt from the three cycle columns, a GroupReminderState read
 * from scheduled/days/cycle/everyXDays, and refill warnings read from the Stock or currentPills.
 * Fields without @DatabaseField, such as the server schedule ids and consumptionHours, are not
 * stored in the table and exist only on the object in memory.
 */
package com.zallavia.android.base.dataobjects;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zallavia.android.base.client.adapters.HoursLineHolder;
import com.zallavia.android.base.client.enums.GroupState;
import com.zallavia.android.base.client.enums.MedType;
import com.zallavia.android.base.client.enums.MedTypeArray;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.ScheduleHelper;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.schedule.CustomSchedule;
import com.zallavia.android.base.helpers.schedule.WeldeNorSchedule;
import com.zallavia.android.base.helpers.schedule.HumiraSchedule;
import com.zallavia.android.pain.R;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "schedulegroup")
public class ScheduleGroup implements Serializable {

    /**
     * Column names for query builders; STATUS_FIELD is also the JSON key that the deserializer
     * reads for the numeric server status.
     */
    public static final String USER_FIELDNAME = "user_id";
    public static final String SYNC_ACCOUNTS_FIELD = "syncAccounts";
    public static final String STATUS_FIELD = "status";
    
    public static final String DOCTOR_FIELDNAME = "doctor_id";
    public static final String ALERT_FIELDNAME = "alertUser";
    /**
     * Date pattern given to the deserializer's Gson for every Date field; the quoted 'Z' is
     * matched as a literal character, not parsed as a zone offset.
     */
    public static final String GROUP_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static final String SERVER_ID_FIELD = "serverId";
    /**
     * Column of the local generated id; in JSON the key "id" maps to serverId instead, and this id
     * travels as "groupClientId".
     */
    public static final String ID_FIELD = "id";
    public static final String CHILD_ID_FIELD = "childGroup_id";
    
    public static final int REMINDER_TYPE_FREQUENCY = 0;
    public static final int REMINDER_TYPE_INTERVAL = 1;
    
    /**
     * Set to the construction time, and kept when Gson builds the object unless the JSON carries
     * its own value.
     */
    @DatabaseField
    Date created = new Date();
    
    @DatabaseField( 
            index = true )
    Date startDate;
    
    @DatabaseField
    Date changingDoseDateStart;
    
    /**
     * A zero increment and an end value of -1 are the column defaults for a group with no changing
     * dose.
     */
    @DatabaseField( defaultValue = "0" )
    float changingDoseValIncrement;
    
    @DatabaseField( defaultValue = "-1" )
    float changingDoseValEnd;
    
    @DatabaseField( defaultValue = "1" )
    int changingDoseDaysInterval;
    
    /**
     * Each entry is read as "H:M" by getHourLinesArray; the deserializer converts the server form
     * with StringHelper.serverHourToClient before storing it.
     */
    @DatabaseField
    String consumptionHoursString;   // comma separated hour values
    
    @DatabaseField( foreign = true )
    Medicine medicine;

    @DatabaseField( foreign = true )
    Stock stock;
    
    @DatabaseField( foreign = true )
    Protocol protocol;

    @DatabaseField( columnName = SYNC_ACCOUNTS_FIELD )
    String syncAccounts;

    /**
     * The value -1 means pill counting is off; getRefillType and isRefillByPillsLow check for
     * exactly -1.
     */
    @DatabaseField( defaultValue = "-1" )
    float currentPills = -1;

    @DatabaseField( defaultValue = "-1" )
    int defaultPills = -1;

    /**
     * Not database columns, so these values are lost when the group is reloaded from the table.
     */
    int childServerId;
    int lastServerScheduleId;
    int firstServerScheduleId;
    
    int updateGroupId;
    float[] consumptionHours;   // not persistent
    /**
     * Cache of quantityString: getQuantityArr fills it only while it is null, so it is rebuilt
     * only after being reset to null (initializeGroupReminders does this).
     */
    float[] quantityArr;

    //states
    @DatabaseField( index = true )
    boolean continues;
    
    @DatabaseField
    boolean external;

    /**
     * Stored as an enum in the "status" column; ACTIVE until changed, and the deserializer maps
     * server codes onto it.
     */
    @DatabaseField( columnName = "status", index = true )
    GroupStatus status = GroupStatus.ACTIVE;
    
    @DatabaseField( columnName = "activeItem", index = true )
    boolean active = true;

    
    @DatabaseField
    GroupState state = GroupState.LOCAL;
   
    /**
     * Index into the MedTypeArray list and the key for StringHelper.getDoseString;
     * setGroupFromPredDfinedMedBase writes it.
     */
    @DatabaseField
    int type;
    @DatabaseField
    int foodInstructions = -1;
    @DatabaseField
    int daysToTake;
    /**
     * The value 127 is what getGroupReminderState treats as the every-day marker; any other value
     * gives SPECIFIC_DAYS, and the deserializer turns a server 0 into 127.
     */
    @DatabaseField
    int days;
    /**
     * Only consulted when days is 127 and no cycle is set: 1 gives EVERY_DAY, anything else gives
     * DAYS_INTERVAL.
     */
    @DatabaseField( defaultValue = "1" )
    int everyXDays;
    @DatabaseField
    String quantityString;
    /**
     * The value -1 means no dose; getDosageText returns text only when the dose is above zero.
     */
    @DatabaseField
    float dose = -1;
    @DatabaseField
    String freeInstructions;

    @DatabaseField
    int dayConsumption = -1;
    @DatabaseField
    String notes;
    /**
     * When false, getGroupReminderState reports AS_NEEDED before looking at any other field.
     */
    @DatabaseField( defaultValue = "true", index = true )
    boolean scheduled = true;
    @DatabaseField( foreign = true )
    User user;

    @DatabaseField( foreign = true )
    Doctor doctor;

    /**
     * Local generated id; allowGeneratedIdInsert lets a row be inserted with an id already set
     * instead of a new one being generated.
     */
    @SerializedName( value = "groupClientId" )
    @DatabaseField( allowGeneratedIdInsert = true, generatedId = true, columnName = "id" )
    int id;

    /**
     * Server-side id, filled from the JSON key "id" and indexed for lookups by server id.
     */
    @SerializedName( value = "id" )
    @DatabaseField( index = true )
    int serverId;

    @DatabaseField
    int reminderType = REMINDER_TYPE_FREQUENCY;
    
    @DatabaseField
    float reminderNumber = 1;

    public Medicine getMedicine() {
        return medicine;
    }


    public void setMedicine( Medicine medicine ) {
        this.medicine = medicine;
    }


    public int getId() {
        return id;
    }


    public Date getCreated() {
        return created;
    }


    public float[] getConsumptionHours() {
        return consumptionHours;
    }


    public void setConsumptionHours( float[] consumptionHours ) {
        this.consumptionHours = consumptionHours;
    }


    public int getFoodInstructions() {
        return foodInstructions;
    }


    public void setFoodInstructions( int foodInstructions ) {
        this.foodInstructions = foodInstructions;
    }


    public int getDaysToTake() {
        return daysToTake;
    }


    public void setDaysToTake( int daysToTake ) {
        this.daysToTake = daysToTake;
    }


    public int getDayConsumption() {
        return dayConsumption;
    }


    public void setDayConsumption( int dayConsumption ) {
        this.dayConsumption = dayConsumption;
    }


    public Date getStartDate() {
        return startDate;
    }


    /**
     * Also pushes the date into a CycleData when the group has cycle days.
     */
    public void setStartDate( Date startDate ) {
        this.startDate = startDate;

        CycleData cycleData = getCycleData();
        if( cycleData != null ) {
            cycleData.firstPillDate = startDate;
        }
    }


    public User getUser() {
        return user;
    }


    public void setUser( User user ) {
        this.user = user;
    }


    public String getSyncAccounts() {
        return syncAccounts;
    }


    public void setSyncAccounts( String syncAccounts ) {
        this.syncAccounts = syncAccounts;
    }


    public String getConsumptionHoursString() {
        return consumptionHoursString;
    }


    public void setConsumptionHoursString( String consumptionHoursString ) {
        this.consumptionHoursString = consumptionHoursString;
    }


    public int getServerId() {
        return serverId;
    }


    public void setServerId( int serverId ) {
        this.serverId = serverId;
    }


    public int getFirstServerScheduleId() {
        return firstServerScheduleId;
    }

    /**
     * Parses quantityString on the first call; the result stays null when the string is empty, so
     * callers must handle null.
     */
    public float[] getQuantityArr() {
		if(quantityArr==null) {
			quantityArr = convertQuantityStrToArr(getQuantityString());
		}
        return quantityArr;
    }

    public void setStatus(GroupStatus status) {
        this.status = status;
    }

    public GroupStatus getStatus() {
        return status;
    }

    public boolean isDeleted() {
        return status == GroupStatus.DELETED;
    }
    public boolean isSuspended() {
        return status == GroupStatus.SUSPENDED;
    }

    public void setQuantityArr(float[] quantityArr) {
        this.quantityArr = quantityArr;
    }

    public ScheduleGroup getChildGroup() {
        return childGroup;
    }


    public void setChildGroup(ScheduleGroup childGroup) {
        this.childGroup = childGroup;
    }


    public void setFirstServerScheduleId( int firstServerScheduleId ) {
        this.firstServerScheduleId = firstServerScheduleId;
    }


    public int getLastServerScheduleId() {
        return lastServerScheduleId;
    }


    public boolean isContinues() {
        return continues;
    }


    public void setContinues( boolean continues ) {
        this.continues = continues;
    }

    /**
     * Reads status, not the stored active flag that setActive writes, so both SUSPENDED and
     * DELETED give false.
     */
    public boolean isActive() {
        return status == GroupStatus.ACTIVE;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isExternal() {
        return external;
    }


    public void setExternal( boolean external ) {
        this.external = external;
    }



    public void setLastServerScheduleId( int lastServerScheduleId ) {
        this.lastServerScheduleId = lastServerScheduleId;
    }


    @DatabaseField
    boolean alertUser = true;


    public boolean isAlertUser() {
        return alertUser;
    }


    public void setAlertUser( boolean alertUser ) {
        this.alertUser = alertUser;
    }


    public GroupState getState() {
        return state;
    }


    public void setState( GroupState state ) {
        this.state = state;
    }


    public void setId( int id ) {
        this.id = id;
    }


    public int getType() {
        return type;
    }


    public void setType( int type ) {
        this.type = type;
    }


    public float getDose() {
        return dose;
    }


    public void setDose( float dose ) {
        this.dose = dose;
    }


    public ScheduleItem getLastInternalScheduleBeforeDelete() {
        return lastInternalScheduleBeforeDelete;
    }


    public void setLastInternalScheduleBeforeDelete( ScheduleItem lastScheduleBeforeDelete ) {
        this.lastInternalScheduleBeforeDelete = lastScheduleBeforeDelete;
    }


    public int getChildServerId() {
        return childServerId;
    }


    public void setChildServerId( int childServerId ) {
        this.childServerId = childServerId;
    }


    public int getDays() {
        return days;
    }


    public void setDays( int days ) {
        this.days = days;
    }


    public Stock getStock() {
        return stock;
    }


    public void setStock( Stock stock ) {
        this.stock = stock;
    }


    public boolean isScheduled() {
        return scheduled;
    }


    public void setScheduled( boolean scheduled ) {
        this.scheduled = scheduled;
    }


    public int getEveryXDays() {
        return everyXDays;
    }


    public void setEveryXDays( int everyXDays ) {
        this.everyXDays = everyXDays;
    }


    public String getQuantityString() {
        return quantityString;
    }


    public void setQuantityString( String quantityString ) {
        this.quantityString = quantityString;
    }


    public String getFreeInstructions() {
        return freeInstructions;
    }


    public void setFreeInstructions( String freeInstructions ) {
        this.freeInstructions = freeInstructions;
    }


    public Protocol getProtocol() {
        return protocol;
    }


    public void setProtocol( Protocol protocol ) {
        this.protocol = protocol;
    }


    public String getNotes() {
        return notes;
    }


    public void setNotes( String notes ) {
        this.notes = notes;
    }


    public int getUpdateGroupId() {
        return updateGroupId;
    }


    public void setUpdateGroupId( int updateGroupId ) {
        this.updateGroupId = updateGroupId;
    }

    public float getCurrentPills() {
        return currentPills;
    }

    public void setCurrentPills( float currentPills ) {
        this.currentPills = currentPills;
    }
    public int getDefaultPills() {
        return defaultPills;
    }

    public void setDefaultPills( int defaultPills ) {
        this.defaultPills = defaultPills;
    }

    public void setDoctor( Doctor doctor ) {
        this.doctor = doctor;
    }
    public Doctor getDoctor() {
        return doctor;
    }
    
    @DatabaseField( foreign = true, index = true )
    ScheduleGroup childGroup;
    
    
    @DatabaseField( foreign = true, index = true )
    ScheduleItem lastInternalScheduleBeforeDelete;

    
    public ScheduleGroup() {
    }

    public void setReminderNumber(float reminderNumber) {
        this.reminderNumber = reminderNumber;
    }

    public float getReminderNumber() {
        return reminderNumber;
    }

    public void setReminderType(int reminderType) {
        this.reminderType = reminderType;
    }

    public int getReminderType() {
        return reminderType;
    }

    /**
     * Dereferences medicine, so the group must have a medicine set before this is called.
     */
    @Override
    public String toString() {
        String result =
                "GroupID: " + getId() + " MedName: " + medicine.getName() + " MedID: " + medicine.getId() + " StartDate: " + startDate +
                        " DaysToTake: " + daysToTake + " ServerId: " + getServerId() + "  Active: " + active +
                        " EveryXDays: " + everyXDays + " Days: " + days + " Cont: " + continues;
        return result;
    }


    /**
     * Splits on commas and parses each entry; a blank entry stays 0, so "1, ,0.5" gives [1.0, 0.0,
     * 0.5]. Null or empty input gives null. Because the array is created before parsing, a bad
     * entry stops the loop and is logged, and the partly filled array is returned: "1,x,2" gives
     * [1.0, 0.0, 0.0]. String.split drops trailing empty entries, so "1,2," gives two values.
     */
    public static float[] convertQuantityStrToArr(String quantityString) {
    	float result[] = null;
		try {
			if(!TextUtils.isEmpty(quantityString)) {
				String[] strArr = quantityString.split(",");
				result = new float[strArr.length];
				for(int i=0; i<result.length; i++) {
					String val = strArr[i];
					if(!TextUtils.isEmpty(val.trim())) {
						result[i] = Float.parseFloat(val);
					}
				}
			}
		}catch(Exception e) {
			Mlog.e("ScheduleGroup", "error convertQuantityStrToArr", e);
		}
    	return result;
    }
    
    /**
     * The checks run in priority order: a Stock with a next reminder date wins over pill counts,
     * and pill counts need both currentPills and defaultPills to differ from -1.
     */
    public RX_TYPE getRefillType() {
        if( this.getStock() != null && this.getStock().getNextStockReminder() != null ) {
            return RX_TYPE.DAYS;
        }else if( this.getCurrentPills() != -1 && this.getDefaultPills() != -1 ) {
            return RX_TYPE.PILLS;
        }else {
            return RX_TYPE.NONE;
        }
    }


	/**
	 * Maps server codes 1, 2 and 3 to the enum; any other code is logged and treated as DELETED.
	 * The deserializer does not call this and handles unknown codes differently.
	 */
	public static GroupStatus parseStatus(int serverStatus) {
		GroupStatus result = null;
		if(GroupStatus.ACTIVE.serverCode == serverStatus) {
			result = GroupStatus.ACTIVE;
		}else if(GroupStatus.SUSPENDED.serverCode == serverStatus) {
			result = GroupStatus.SUSPENDED;
		}else if(GroupStatus.DELETED.serverCode == serverStatus) {
			result = GroupStatus.DELETED;
		}
		if(result == null) {
			Mlog.e("ScheduleGroup", "error parsing group status");
			result = GroupStatus.DELETED;
		}
		return result;
	}
	
	/**
	 * A null cycle leaves the group untouched. setCycleData has to run first, because
	 * roundEndDateToNextCycles rebuilds CycleData from the fields it writes. The group is then set
	 * to a continuous every-day schedule.
	 */
	public void setCycleDataResetSchedule(CycleData cycleData) {
	    if( cycleData != null ) {
	        setCycleData( cycleData );

	        setContinues( true );
	        setScheduled( true );
	        setDays( 127 );
	        setEveryXDays( 1 );

	        // The number of full cycles added after the rest of the current cycle when daysToTake
	        // is computed.
	        final int SUDIVIDE_YEAR_TO_CYCLE = 2;
	        ScheduleGroup.roundEndDateToNextCycles( SUDIVIDE_YEAR_TO_CYCLE, this );
	    }
	}

	/**
	 * Copies the cycle into the three stored columns. A null argument zeroes them, so getCycleData
	 * returns null afterwards. startDate is only replaced when firstPillDate is not null.
	 */
	public void setCycleData(CycleData cycleData) {
	    if( cycleData != null ) {
	        setCyclePillDays( cycleData.pillDaysNum );
	        setCycleBreakDays( cycleData.breakDaysNum );
	        setCycleShowPlacebo( cycleData.showPlacebo );

	        if( cycleData.firstPillDate != null ) { 
	            this.startDate = cycleData.firstPillDate;
	        }
	    }else {
	        setCyclePillDays( 0 );
	        setCycleBreakDays( 0 );
	        setCycleShowPlacebo( false );
	    }
	}

	// days left in the current cycle plus the given number of full cycles
	public static void roundEndDateToNextCycles( int cyclesNum, ScheduleGroup group ) {
	    // Worked example: 21 pill days and 7 break days give 28 days per cycle. If the day
	    // difference from the first pill to today is 30, the offset is 30 % 28 + 1 = 3, so
	    // daysToTake = 28 - 3 + 28 * 2 = 81 when cyclesNum is 2. With no first pill date the
	    // offset is -1, giving 29 + 56 = 85. Does nothing when there is no cycle.
	    CycleData cycleData = group.getCycleData();
	    if( cycleData != null ) {
	        if( cycleData.pillDaysNum > 0 && cycleData.breakDaysNum >= 0 ) {
	            int fullCycleToAdd = cyclesNum;
	            int cycleTotalDays = ( cycleData.pillDaysNum + cycleData.breakDaysNum );
	            int singleCycleOffset = cycleData.getOffsetWithinCycle( new Date() );
	            int daysToTake = cycleTotalDays-singleCycleOffset;

	            daysToTake = daysToTake + ( cycleTotalDays * fullCycleToAdd );
	            group.setDaysToTake( daysToTake ); 
	        }
	    }
	}


	/**
	 * Builds a new object from the columns on every call, so edits to the result change nothing
	 * until they are passed to setCycleData. Returns null when cyclePillDays is 0 or negative,
	 * including the -1 set by initializeGroupReminders.
	 */
	public CycleData getCycleData() {
	    CycleData cycleData = null;
	    if( getCyclePillDays() > 0 ) {
	        cycleData = new CycleData( getStartDate(), getCyclePillDays(), getCycleBreakDays(), isCycleShowPlacebo() );
	    }
	    return cycleData;
	}
    

    /**
     * A value above zero marks the group as a cycle group, which getGroupReminderState reports as
     * BIRTH_CONTROL when days is 127.
     */
    @DatabaseField
    int cyclePillDays;

    private int getCyclePillDays() {
        return cyclePillDays;
    }

    private void setCyclePillDays(int cyclePillDays) {
        this.cyclePillDays = cyclePillDays;
    }

    @DatabaseField
    int cycleBreakDays;

    private int getCycleBreakDays() {
        return cycleBreakDays;
    }

    private void setCycleBreakDays(int cycleBreakDays) {
        this.cycleBreakDays = cycleBreakDays;
    }

    @DatabaseField
    boolean isCycleShowPlacebo;

    private boolean isCycleShowPlacebo() {
        return isCycleShowPlacebo;
    }

    private void setCycleShowPlacebo(boolean isCycleShowPlacebo) {
        this.isCycleShowPlacebo = isCycleShowPlacebo;
    }

	public Date getChangingDoseDateStart() {
		return changingDoseDateStart;
	}


	public void setChangingDoseDateStart(Date changingDoseDateStart) {
		this.changingDoseDateStart = changingDoseDateStart;
	}


	public float getChangingDoseValIncrement() {
		return changingDoseValIncrement;
	}


	public void setChangingDoseValIncrement(float changingDoseValIncrement) {
		this.changingDoseValIncrement = changingDoseValIncrement;
	}


	public float getChangingDoseValEnd() {
		return changingDoseValEnd;
	}


	public void setChangingDoseValEnd(float changingDoseValEnd) {
		this.changingDoseValEnd = changingDoseValEnd;
	}


	public int getChangingDoseDaysInterval() {
		return changingDoseDaysInterval;
	}


	public void setChangingDoseDaysInterval(int changingDoseDaysInterval) {
		this.changingDoseDaysInterval = changingDoseDaysInterval;
	}

	@DatabaseField
	String conditionId; 

	@DatabaseField
	String customScheduleType;
	
	@DatabaseField
	String customScheduleJson;


	public String getCustomScheduleType() {
		return customScheduleType;
	}


	public String getCustomScheduleJson() {
		return customScheduleJson;
	}


	public void setCustomScheduleType(String customScheduleType) {
		this.customScheduleType = customScheduleType;
	}


	public void setCustomScheduleJson(String customScheduleJson) {
		this.customScheduleJson = customScheduleJson;
	}


	public String getConditionId() {
		return conditionId;
	}


	public void setConditionId(String conditionId) {
		this.conditionId = conditionId;
	}
	
	/**
	 * Creates and fills a new schedule object from customScheduleJson on every call. The match is
	 * exact and case-sensitive: "humira" gives HumiraSchedule and "HUMAN_API" gives
	 * WeldeNorSchedule; any other type, null included, gives null.
	 */
	public CustomSchedule getCustomSchedule() {
		CustomSchedule customSchedule = null;
		if("humira".equals(getCustomScheduleType())) {
			customSchedule = new HumiraSchedule();
			customSchedule.populateFromJsonString(getCustomScheduleJson());
		} else if ("HUMAN_API".equals(getCustomScheduleType())) {
			customSchedule = new WeldeNorSchedule();
			customSchedule.populateFromJsonString(getCustomScheduleJson());
		}
		return customSchedule;
	}

	/**
	 * Writing the type and JSON back onto the group is left to the schedule object; a null
	 * argument throws.
	 */
	public void setCustomSchedule(CustomSchedule customSchedule) {
		customSchedule.setDataToGroup(this);
	}

	/**
	 * Parses the stored JSON each time it is called, through getCustomSchedule.
	 */
	public boolean isHumiraGroup() {
	    CustomSchedule customSchedule = this.getCustomSchedule();
	    return customSchedule != null && customSchedule instanceof HumiraSchedule;
	}

	
	/**
	 * Resets the reminder fields and then applies the defaults of the given reminder state.
	 */
	public void initializeGroupReminders(GroupReminderState reminderState) {
        // First resets every reminder field to a sentinel: -1 for numbers, null for quantities
        // with the cache cleared, and cycle days -1 so getCycleData returns null. The switch then
        // fills in only what the chosen state needs.
        dayConsumption = -1;
        reminderType = -1;
        reminderNumber = -1;
        continues = true;
        scheduled = true;
        quantityArr = null;
        quantityString = null;
        cycleBreakDays = -1;
        cyclePillDays = -1;
        isCycleShowPlacebo = false;
        switch (reminderState) {
	        // The only case that sets days; SPECIFIC_DAYS and DAYS_INTERVAL keep whatever days
	        // value was there.
	        case EVERY_DAY:
	            days = 127;
	            reminderType = REMINDER_TYPE_FREQUENCY;
	            reminderNumber = 1;
	            break;
	        case SPECIFIC_DAYS:
	            reminderType = REMINDER_TYPE_FREQUENCY;
	            reminderNumber = 1;
	            break;
	        // Leaves reminderType and reminderNumber at -1 and clears the hours and start date, so
	        // the group has no fixed times.
	        case AS_NEEDED:
	            scheduled = false;
	            continues = false;
	            consumptionHoursString = null;
	            startDate = null;
	            break;
	        case DAYS_INTERVAL:
	            reminderType = REMINDER_TYPE_FREQUENCY;
	            reminderNumber = 1;
	            break;
	        // BIRTH_CONTROL ends here: it keeps the -1 sentinels and no cycle data, so the cycle
	        // must be applied afterwards, for example with setCycleDataResetSchedule.
	        default:
	            break;
        }
    }


    public GroupReminderState getGroupReminderState() {
        // The checks run in this order, so an unscheduled group is AS_NEEDED even with cycle data.
        // With days 127, a cycle wins over everyXDays; for example, days 127, no cycle and
        // everyXDays 3 gives DAYS_INTERVAL.
        if(!isScheduled()) {
            return GroupReminderState.AS_NEEDED;
        } else if(getDays()==127) {
            if (getCycleData() != null) {
                return GroupReminderState.BIRTH_CONTROL;
            } else if (getEveryXDays() == 1) {
                return GroupReminderState.EVERY_DAY;
            } else {
                return GroupReminderState.DAYS_INTERVAL;
            }
        }else {
            return GroupReminderState.SPECIFIC_DAYS;
        }
    }
    
    /**
     * Returns null for a dose of zero or below, -1 included; otherwise it returns the rounded
     * dose, a space and the dose-type word for type.
     */
    public String getDosageText(Context context) {
        String text = null;
        if( getDose() > 0 ) {
            String doseTypeString = StringHelper.getDoseString( getType(), context );
            text = StringHelper.roundFloatIfNeeded( getDose() ) + " " + doseTypeString;
        }
        return text;
    }


    /**
     * Skipped when a notification already carries today's day of the month. Date.getDate compares
     * only the day of the month, so a notification on the same day number in an earlier month also
     * skips the check. Returns true when the days left are at or below the user's preference. Any
     * exception from the lookup is printed and the result stays false.
     */
    public boolean isRefillByDaysClose( Context context ) {
        boolean result = false;
        final Stock stock = getStock();
        if( stock != null ) {
            if( stock.getLastNotificationDate() == null
                    || new Date().getDate() != stock.getLastNotificationDate().getDate() ) {
                try {
                    Integer daysLeft = ScheduleHelper.getDaysLeft( stock.getNextStockReminder(), context );
                    if( daysLeft <= Config.loadRefillReminderDaysPref( context ) ) {
                        result = true;
                    }
                }catch( Exception e ) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }


    /**
     * The -1 marker disables the check. The count is truncated before the comparison, so 3.5 pills
     * against a preference of 3 compares 3 with 3 and returns true.
     */
    public boolean isRefillByPillsLow( Context context ) {
        boolean result = false;
        final float myCurrentPills = getCurrentPills();
        if( myCurrentPills != -1 ) {
            if( ( (int)myCurrentPills <= Config.loadRefillReminderPillsPref( context ) ) 
                    || ( myCurrentPills <= 0 ) ) {
                result = true;
            }
        }
        return result;
    }


    /**
     * Days-close wins over pills-low; null is returned when neither applies. This reads the stock
     * field directly, which isRefillByDaysClose has already found non-null.
     */
    public String getRefillWarningText( Context context ) {
        String text = null;
        
        // calculate which notification to show, days close or pills low
        // first priority is days close
        if( isRefillByDaysClose( context ) ) {
            // A value of zero or below shows the "refill is today" label instead of a count.
            Integer daysLeft = StringHelper.getDaysLeft( stock.getNextStockReminder() , context );
            if( daysLeft > 0 ) {
                text = context.getString( R.string.label_next_refill ) + " " + daysLeft + " " + context.getString( R.string.label_days );
            }else {
                text = context.getString( R.string.label_refill_is_today );
            }
        }else if( isRefillByPillsLow( context ) ){
            // The generic pills label is kept unless the med type at this index is countable. A
            // failed lookup, such as an index outside the list, is swallowed and the generic label
            // stays.
            String label = context.getString( R.string.label_pills );
            if( this.getType() >= 0 ) {
                try {
                    MedType medType = MedTypeArray.getInstance( context ).getMedArr().get( this.getType() );
                    if( medType.isCountable ) {
                        label = StringHelper.getDoseString( this.getType(), context );
                    }
                }catch( Exception e ) {}
            }
            text = context.getString( R.string.label_refill_x_pills_left, StringHelper.roundFloatIfNeeded( getCurrentPills() ), label );
        }
        
        
        return text;
    }
    
    
    /**
     * Builds one holder per entry of the hours string, pairing each entry with the quantity at the
     * same index from GeneralHelper. For example, "8:00,20:30" with quantities "1" and "0.5" gives
     * (8,0,1.0) and (20,30,0.5). The quantity array must be at least as long as the hours list.
     */
    public List<HoursLineHolder> getHourLinesArray() {
		List<HoursLineHolder> lineHolders = new ArrayList<HoursLineHolder>();
		
		if( !TextUtils.isEmpty( getConsumptionHoursString() ) ) {
			String[] hour_time = getConsumptionHoursString().split(",");
			
			String[] quantityStringArr = GeneralHelper.getHoursAndQuantityArrays(this, hour_time, false, null);
			
			int counter = 0; //get quantity according to current index!
			for (String current_hour_time : hour_time) {
				String current_quantity = quantityStringArr[counter];
				
				String[] hour_minute = current_hour_time.split(":");
				// An entry without a colon or with non-numeric parts throws here, and nothing
				// catches it.
				int hour = Integer.valueOf(hour_minute[0].trim());
				int minute = Integer.valueOf(hour_minute[1].trim());
				
				// An unparsable quantity is reported to Crashlytics and falls back to one unit.
				float quantityFloat = 1;
				try {
					quantityFloat = Float.valueOf(current_quantity);
				} catch (NumberFormatException e) {
					Crashlytics.logException(e);
				}
				
				HoursLineHolder hoursLineHolder = HoursLineHolder.newInstance(hour, minute, quantityFloat);
				
				lineHolders.add(hoursLineHolder);
				counter++;
			}
		}
		return lineHolders;
	}

    public ScheduleItem getNextReminder() {
    	// Loads every schedule item and returns the first one, in the list's order, that belongs
    	// to this group by local id and is not earlier than now; returns null if none match.
    	List<ScheduleItem> allSchedule = DatabaseManager.getInstance().getAllSchedule();
    	Calendar cal = Calendar.getInstance();
		for (ScheduleItem scheduleItem : allSchedule) {
			if (scheduleItem.getGroup().getId() == this.id) {
				if (scheduleItem.getActualDateTime().before(
						cal.getTime()) == false) {
					return scheduleItem;
				}
			}
		}
		return null;
	}
    
	public boolean isEditableByDefaultUser() {
		// False for changing-dose groups and for groups with no user; otherwise the user must be
		// an internal relation or the default user.
		return (getChangingDoseDateStart() == null) && (getUser() != null) && (getUser().isInternalRelation() || getUser().isDefaultUser());
	}

	public void setGroupFromPredDfinedMedBase(PreDefinedMedBase predefinedMedBase, Context context) {
		// Requires medicine to be set. Shape and colour are copied only when both are present, and
		// the NDC code only when it is not empty.
		this.medicine.setName(predefinedMedBase.getName());
		this.medicine.setExtId(predefinedMedBase.extId);
		if (!TextUtils.isEmpty(predefinedMedBase.shape) && !TextUtils.isEmpty(predefinedMedBase.color) ) {
			this.medicine.setShape(predefinedMedBase.shape);
			this.medicine.setColor(predefinedMedBase.color);
		}
		// The dose and type are taken from the base only when both are non-negative and the type
		// exists in MedTypeArray; otherwise the dose becomes -1 and the type 4.
		if (predefinedMedBase.doseType >=0 && predefinedMedBase.doseVal >= 0 && MedTypeArray.hasDoseType(predefinedMedBase.doseType, context)) {
			this.setDose(predefinedMedBase.doseVal);
			this.setType(predefinedMedBase.doseType);
		} else {
			this.setDose(-1);
			this.setType(4);
		}
		if (!TextUtils.isEmpty(predefinedMedBase.ndcCode)) {
			this.medicine.setNdcCode(predefinedMedBase.ndcCode);
		}

	}

    /**
     * Plain value holder for a pill/break cycle; ScheduleGroup stores its fields in separate
     * columns and rebuilds it on demand.
     */
    public static class CycleData implements Serializable {
        public Date firstPillDate;
        public int pillDaysNum;
        public int breakDaysNum;
        public boolean showPlacebo;


        public CycleData( Date firstPillDate, int pillDaysNum, int breakDaysNum, boolean showPlacebo ) {
            this.firstPillDate = firstPillDate;
            this.pillDaysNum = pillDaysNum;
            this.breakDaysNum = breakDaysNum;
            this.showPlacebo = showPlacebo;
        }


        /**
         * Returns the 1-based day within the cycle: a difference of 30 days with a 28-day cycle
         * gives 30 % 28 + 1 = 3. Returns -1 with no first pill date. The cycle length must be
         * above zero or the modulo throws. A first pill date in the future gives a negative
         * difference, and Java's remainder keeps the sign.
         */
        public int getOffsetWithinCycle( Date now ) {
            if( firstPillDate != null ) {
                int diffDays = GeneralHelper.calcDaysDiff( firstPillDate, now );
                diffDays = diffDays % ( pillDaysNum+breakDaysNum );
                diffDays += 1; // since we start from 1 we add one day
                return diffDays;
            }else {
                return -1;
            }
        }
    }

    public enum GroupReminderState {
        AS_NEEDED,
        EVERY_DAY,
        BIRTH_CONTROL,
        DAYS_INTERVAL,
        SPECIFIC_DAYS
    }

    /**
     * serverCode is the number the server sends; parseStatus and the deserializer compare against
     * it.
     */
    public enum GroupStatus {
        ACTIVE(1),
        SUSPENDED(2),
        DELETED(3);

        public final int serverCode;

        private GroupStatus(int code) {
            serverCode = code;
        }
    }

    public enum RX_TYPE {
        DAYS,
        PILLS,
        NONE
    }

    public static class ScheduleGroupDeserializer implements JsonDeserializer<ScheduleGroup> {
        /**
         * A fresh Gson without this deserializer does the default field mapping, so the call does
         * not come back into this method; the fields below then override parts of its result.
         */
        @Override
        public ScheduleGroup deserialize(JsonElement json, Type typeOfT,
                JsonDeserializationContext context) {

            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setDateFormat(ScheduleGroup.GROUP_DATE_FORMAT);
            Gson gson = gsonBuilder.create();
            ScheduleGroup result = gson.fromJson(json, ScheduleGroup.class);

            // Gson's enum adapter matches constant names, so a numeric status comes out unmatched.
            // This block then maps codes 1 to 3 by hand.
            JsonObject jsonObject = (JsonObject) json;
            if ( jsonObject.has( ScheduleGroup.STATUS_FIELD ) ) {
                int groupStatus = Integer.parseInt(jsonObject.get( ScheduleGroup.STATUS_FIELD ).getAsString());

                if (GroupStatus.ACTIVE.serverCode == groupStatus){
                    result.setStatus( GroupStatus.ACTIVE );
                }else if(GroupStatus.SUSPENDED.serverCode == groupStatus){
                    result.setStatus( GroupStatus.SUSPENDED );
                }else if(GroupStatus.DELETED.serverCode == groupStatus){
                    result.setStatus( GroupStatus.DELETED );
                }
            }

            // Any status still unset, including an unknown server code, falls back to ACTIVE,
            // unlike parseStatus, which picks DELETED.
            if(result.getStatus()==null) {
                result.setStatus(GroupStatus.ACTIVE);
            }

            // Assumes "rxRefillEvery" is present whenever "rxRefill" is. The new Stock is only
            // attached to the group here, not saved.
            if(jsonObject.has("rxRefill")) {
                Date nextStockReminder = StringHelper.string2Date(jsonObject.get("rxRefill").getAsString());
                int defaultStock = jsonObject.get("rxRefillEvery").getAsInt();
                Stock stock = new Stock();
                stock.setNextStockReminder(nextStockReminder);
                stock.setDefaultStock(defaultStock);
                result.setStock(stock);
            }

            if (jsonObject.has("consumptionHoursString")) {
                String serverHoursString = jsonObject.get("consumptionHoursString").getAsString();
                result.setConsumptionHoursString(StringHelper.serverHourToClient(serverHoursString));
            }

            // An empty days value is ignored and a server 0 becomes the every-day value 127; any
            // other value must be numeric or getAsInt throws.
            if (jsonObject.has("days") && !TextUtils.isEmpty(jsonObject.get("days").getAsString())) {
                if (jsonObject.get("days").getAsInt() == 0) {
                    result.setDays(127);
                } else {
                    result.setDays(jsonObject.get("days").getAsInt());
                }
            }

            return result;
        }
    }
}
