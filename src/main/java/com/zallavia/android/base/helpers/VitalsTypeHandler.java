/*
 * Describes one kind of vital measurement for display: its name, metric and imperial unit labels,
 * feed and graph flags, graph color and row layout. A list would call createLine to get or reuse a
 * row view, then poopulateListLine to fill that row from one VitalsItem. loadVitalsList reads this
 * type's items from the DatabaseManager singleton. getUnitName picks a label from the unit setting
 * on each call, so a changed setting shows without rebuilding the handler.
 */
package com.zallavia.android.base.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallavia.android.base.client.enums.VitalsType;
import com.zallavia.android.base.dataobjects.VitalsItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.pain.R;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.List;

public class VitalsTypeHandler implements Serializable {

    private String displayName;
    private String unitMetricName;
    private String unitImperialName;
    private boolean isShownInFeed;

    /**
     * Both constructors overwrite this default with the caller's color.
     */
    private int graphColorId = R.color.sgColorPrimary;
    private VitalsType vitalType;

    /**
     * Every handler uses this row layout, since neither constructor sets it.
     */
    private int layoutResId = R.layout.vital_details_line;
    private boolean isGraphEnabled;

    /**
     * This form always enables the graph, and stores the isHomeCard argument as the isShownInFeed
     * flag.
     */
    public VitalsTypeHandler(VitalsType vitalType, String displayName, String unitMetricName, String unitImperialName, boolean isHomeCard, int graphColorId, Context context){
        this.vitalType = vitalType;
        this.displayName = displayName;
        this.unitMetricName = unitMetricName;
        this.unitImperialName = unitImperialName;
        this.isShownInFeed = isHomeCard;
        this.graphColorId = graphColorId;
        this.isGraphEnabled = true;
    }

    public VitalsTypeHandler(VitalsType vitalType, String displayName, String unitMetricName, String unitImperialName, boolean isHomeCard, int graphColorId, boolean isGraphEnabled, Context context){
        this.vitalType = vitalType;
        this.displayName = displayName;
        this.unitMetricName = unitMetricName;
        this.unitImperialName = unitImperialName;
        this.isShownInFeed = isHomeCard;
        this.graphColorId = graphColorId;
        this.isGraphEnabled = isGraphEnabled;
    }

    /**
     * A non-null view is returned unchanged, so a recycled row keeps its old content until it is
     * repopulated. Otherwise the layout is inflated without attaching it to the parent, and the
     * list attaches it.
     */
    public View createLine(Context context, View view, ViewGroup viewGroup) {

        View v = view;
        if (v == null) {
            v = LayoutInflater.from(context).inflate(layoutResId, viewGroup, false);
        }

        return v;

    }

    /**
     * The value format is chosen by the vital type of the vitalsTypeHandler argument, not by this
     * handler's own type.
     */
    public void poopulateListLine(View view, final VitalsItem vitalsItem, final Context context, VitalsTypeHandler vitalsTypeHandler) {

        TextView timeTextView = (TextView) view.findViewById(R.id.vitals_list_line_time);
        TextView valueTextView = (TextView) view.findViewById(R.id.vitals_list_line_value);
        TextView notesTextView = (TextView) view.findViewById(R.id.vitals_list_line_notes);

        UIHelper.createTimeFormat(context, null);
        DateFormat.getDateInstance(DateFormat.MEDIUM);

        timeTextView.setText(StringHelper.formatDateDefault(vitalsItem.getDate().getTime(), context));

        // Both branches set visibility because a recycled row may still show the notes of the item
        // it held before.
        if (vitalsItem.getNotes() != null){
            notesTextView.setText(vitalsItem.getNotes());
            notesTextView.setVisibility(View.VISIBLE);
        } else {
            notesTextView.setVisibility(View.GONE);
        }

        // For blood pressure, VitalsType splits the single value into systolic and diastolic parts
        // and they are joined with a slash. Other types are rounded to two places after the dot
        // and then passed through roundFloatIfNeeded.
        if (VitalsType.BLOOD_PRESSURE.equals(vitalsTypeHandler.getVitalType())){
            valueTextView.setText(VitalsType.getSystolicBpValue(vitalsItem.getValue())+"/"+VitalsType.getDiastolicBpValue(vitalsItem.getValue()));
        } else {
            valueTextView.setText(StringHelper.roundFloatIfNeeded(StringHelper.roundFloatAfterDot(vitalsItem.getValue(),2)));
        }

        // The source icon shows only when the reporting platform equals this exact literal; a null
        // platform hides it.
        if ("GoogleFit".equals(vitalsItem.getReportingPlatform())){
            view.findViewById(R.id.google_fit_image).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.google_fit_image).setVisibility(View.GONE);
        }

    }

    public List<VitalsItem> loadVitalsList(){

        return DatabaseManager.getInstance().getVitalsItemsByType(vitalType);

    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUnitName(Context context) {

        if (Config.isImperialUnitsDefault(context)){
            return unitImperialName;
        } else {
            return unitMetricName;
        }
    }

    public int getGraphColorId() {
        return graphColorId;
    }

    public VitalsType getVitalType() {
        return vitalType;
    }

    public boolean isShownInFeed() {
        return isShownInFeed;
    }

    public int getLayoutResId() {
        return layoutResId;
    }

    public boolean isGraphEnabled() {
        return isGraphEnabled;
    }
}
