package com.zallavia.android.base.dataobjects;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zallavia.android.base.helpers.StringHelper;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Default Gson mapping plus fixes for fields whose server form differs from the local one.
 */
public class ScheduleGroup$ScheduleGroupDeserializer implements JsonDeserializer<ScheduleGroup> {
    @Override
    public ScheduleGroup deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) {

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat(ScheduleGroup.GROUP_DATE_FORMAT);
        // A separate Gson instance is needed; calling context.deserialize for ScheduleGroup would
        // recurse into this deserializer.
        Gson gson = gsonBuilder.create();
        ScheduleGroup result = gson.fromJson(json, ScheduleGroup.class);
        
        JsonObject jsonObject = (JsonObject) json;
        if ( jsonObject.has( ScheduleGroup.STATUS_FIELD ) ) {
            // The status is read as a string and parsed, so both "2" and 2 work; any other text
            // throws NumberFormatException.
            int groupStatus = Integer.parseInt(jsonObject.get( ScheduleGroup.STATUS_FIELD ).getAsString());

            if (ScheduleGroup$GroupStatus.ACTIVE.serverCode == groupStatus){
                result.setStatus( ScheduleGroup$GroupStatus.ACTIVE );
            }else if(ScheduleGroup$GroupStatus.SUSPENDED.serverCode == groupStatus){
                result.setStatus( ScheduleGroup$GroupStatus.SUSPENDED );
            }else if(ScheduleGroup$GroupStatus.DELETED.serverCode == groupStatus){
                result.setStatus( ScheduleGroup$GroupStatus.DELETED );
            }
        }

        // Unknown or missing codes end as ACTIVE here, unlike parseStatus, which maps them to
        // DELETED.
        if(result.getStatus()==null) {
            result.setStatus(ScheduleGroup$GroupStatus.ACTIVE);
        }
        
        if(jsonObject.has("rxRefill")) {
            Date nextStockReminder = StringHelper.string2Date(jsonObject.get("rxRefill").getAsString());
            // Assumes rxRefillEvery is present whenever rxRefill is; if absent, get returns null
            // and this throws.
            int defaultStock = jsonObject.get("rxRefillEvery").getAsInt();
            Stock stock = new Stock();
            stock.setNextStockReminder(nextStockReminder);
            stock.setDefaultStock(defaultStock);
            result.setStock(stock);
        }
        
        if (jsonObject.has("consumptionHoursString")) {
            String serverHoursString = jsonObject.get("consumptionHoursString").getAsString();
            // Server hour strings are converted into the client form that getHourLinesArray splits
            // on ":".
            result.setConsumptionHoursString(StringHelper.serverHourToClient(serverHoursString));
        }
        
        if (jsonObject.has("days") && !TextUtils.isEmpty(jsonObject.get("days").getAsString())) {
            // The server's 0 means every day; locally that is the 127 all-days mask.
            if (jsonObject.get("days").getAsInt() == 0) {
                result.setDays(127);
            } else {
                result.setDays(jsonObject.get("days").getAsInt());
            }
        }

        return result;
    }
}
