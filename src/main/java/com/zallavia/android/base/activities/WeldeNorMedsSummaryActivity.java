/*
 * Shows a summary list of imported medicines and turns each one into a schedule group before it is
 * saved. On first launch, createScheduleGroupLineList converts the checked medicine list from the
 * intent. It maps each frequency unit and strength onto reminder settings, flags lines it cannot
 * map with showError, sorts the lines and numbers them by position. After a restart the list comes
 * back from the saved state instead. Tapping a row sends that line to WizardActivity, and
 * onActivityResult writes the edited group back into the adapter slot named by the line's index.
 * Done saves only when no line is still flagged.
 */
package com.zallavia.android.base.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.enums.MedTypeArray;
import com.zallavia.android.base.client.fragments.AddMedOnDemandFragment;
import com.zallavia.android.base.client.fragments.AddMedScheduledFragment;
import com.zallavia.android.base.dataobjects.HAjsonObject;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleGroupLine;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.HoursHelper;
import com.zallavia.android.base.helpers.HoursHelper.HourLine;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.helpers.schedule.WeldeNorSchedule;
import com.zallavia.android.pain.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WeldeNorMedsSummaryActivity extends DefaultFragmentActivityActionBar {

    /**
     * createScheduleGroupLineList matches these unit strings case-insensitively against each
     * imported frequency unit; any other unit marks the line as an error.
     */
    public static String FREQUENCY_DAY = "day";
    public static String FREQUENCY_HOUR = "hr";
    public static String FREQUENCY_EVERY_OTHER_DAY = "every-other-day";
    public static String FREQUENCY_AS_NEEDED = "as-needed";

    private ListView listView;
    /**
     * Kept across restarts through onSaveInstanceState and passed both to WizardActivity and to
     * the group default helpers.
     */
    User user;
    WeldeNorMedsSummaryAdapter adapter;
    /**
     * Request code for the WizardActivity edit; onActivityResult does not compare it, so any OK
     * result is read as an edited line.
     */
    public static int ADDMED = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meds_summary_screen);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_back_white);
        getSupportActionBar().setTitle(getString(R.string.meds_summary_title));


        ArrayList<ScheduleGroupLine> scheduleGroupLineList;

        // A saved state takes priority, so groups edited in WizardActivity survive a restart;
        // rebuilding from the intent would run the conversion again and produce fresh, unedited
        // lines.
        if (savedInstanceState != null) {
            scheduleGroupLineList = (ArrayList<ScheduleGroupLine>) savedInstanceState.getSerializable("scheduleGroupLineList");
            user = (User) savedInstanceState.getSerializable("user");
        } else {
            // user must be set before createScheduleGroupLineList runs, because that method passes
            // it to the group default helpers.
            user = (User) getIntent().getSerializableExtra("user");
            ArrayList<HAjsonObject> medList = (ArrayList<HAjsonObject>) getIntent().getSerializableExtra("checkedMedicineList");
            scheduleGroupLineList = createScheduleGroupLineList(medList);
        }

        listView = (ListView) findViewById(R.id.meds_summary_medicine_list);
        adapter = new WeldeNorMedsSummaryAdapter(WeldeNorMedsSummaryActivity.this, scheduleGroupLineList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked line travels to WizardActivity with its index, so the returned
                // result can be matched back to the same adapter position.
                ScheduleGroupLine item = adapter.getItem(position);
                Intent intent = new Intent(WeldeNorMedsSummaryActivity.this, WizardActivity.class);
                intent.putExtra("comeFromMedsSummaryActivity", true);
                intent.putExtra("scheduleGroupLine", item);
                intent.putExtra("user", user);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, ADDMED);
            }
        });

        // Chooses the error or the normal instruction text, depending on whether any line is still
        // flagged.
        setInstructionsText(scheduleGroupLineList);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.meds_summary_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.done:
                onDoneClicked();
                break;
            default:
                break;
        }
        // The superclass handler still runs after home or done has been handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one line per imported medicine. As-needed medicines get on-demand defaults. Day,
     * every-other-day and hour units get scheduled defaults plus a reminder type and generated
     * hours. A missing frequency, an unknown unit or an hourly number of exactly 1 leaves
     * scheduled defaults with showError set. Every line, flagged or not, gets the name, shape,
     * color, instructions and JSON copy.
     */
    private ArrayList<ScheduleGroupLine> createScheduleGroupLineList(List<HAjsonObject> medList) {

        ArrayList<ScheduleGroupLine> scheduleGroupLineList = new ArrayList<ScheduleGroupLine>();

        for (HAjsonObject med : medList) {

            ScheduleGroupLine scheduleGroupLine = new ScheduleGroupLine();
            if (med.details != null && med.details.frequency != null) {

                String frequencyUnit = med.details.frequency.unit;
                float frequencyNumber = med.details.frequency.number;
                if (frequencyUnit.equalsIgnoreCase(FREQUENCY_AS_NEEDED)) {
                    // The on-demand defaults go through the wizard's save helper first, and the
                    // stock is cleared on the group it returns.
                    scheduleGroupLine.scheduleGroup = AddMedOnDemandFragment.setGroupDefaults(user, WeldeNorMedsSummaryActivity.this);
                    scheduleGroupLine.scheduleGroup = WizardActivity.saveOnDemandMedicine(scheduleGroupLine.scheduleGroup);
                    scheduleGroupLine.scheduleGroup.setStock(null);
                } else {
                    scheduleGroupLine.scheduleGroup = AddMedScheduledFragment.setGroupDefaults(user, WeldeNorMedsSummaryActivity.this);
                    scheduleGroupLine.scheduleGroup = WizardActivity.saveScheduleMedicine(scheduleGroupLine.scheduleGroup);
                    // Reminder type 0 makes setGroupHours use IntervalType.FREQUENCY with the
                    // imported number; for example, 3 per day asks for three default hours.
                    if (frequencyUnit.equalsIgnoreCase(FREQUENCY_DAY)) {
                        scheduleGroupLine.scheduleGroup.setReminderType(ScheduleGroup.REMINDER_TYPE_FREQUENCY);
                        scheduleGroupLine.scheduleGroup.setReminderNumber(frequencyNumber);
                        scheduleGroupLine = setGroupHours(scheduleGroupLine, frequencyNumber);
                    } else if (frequencyUnit.equalsIgnoreCase(FREQUENCY_EVERY_OTHER_DAY)) {
                        // Every other day is stored as one reminder repeated every 2 days, yet the
                        // hours are still generated from the imported number.
                        scheduleGroupLine.scheduleGroup.setReminderType(ScheduleGroup.REMINDER_TYPE_FREQUENCY);
                        scheduleGroupLine.scheduleGroup.setReminderNumber(1.0f);
                        scheduleGroupLine.scheduleGroup.setEveryXDays(2);
                        scheduleGroupLine = setGroupHours(scheduleGroupLine, frequencyNumber);
                    } else if (frequencyUnit.equalsIgnoreCase(FREQUENCY_HOUR)) {
                        // Reminder type 1 makes setGroupHours use IntervalType.INTERVAL with 24 /
                        // frequencyNumber; for example, every 6 hours gives 4.0. For an interval
                        // of exactly 1 hour, the group is replaced by fresh scheduled defaults
                        // that skip the save helper, and the line is flagged.
                        if (frequencyNumber != 1) {
                            scheduleGroupLine.scheduleGroup.setReminderType(ScheduleGroup.REMINDER_TYPE_INTERVAL);
                            scheduleGroupLine.scheduleGroup.setReminderNumber(frequencyNumber);
                            scheduleGroupLine = setGroupHours(scheduleGroupLine, 24 / frequencyNumber);
                        } else {
                            scheduleGroupLine.scheduleGroup = AddMedScheduledFragment.setGroupDefaults(user, WeldeNorMedsSummaryActivity.this);
                            scheduleGroupLine.showError = true;
                        }
                    } else {
                        // A unit matched by none of the branches above falls back to fresh
                        // scheduled defaults, and the line is flagged so the user fixes it in the
                        // wizard.
                        scheduleGroupLine.scheduleGroup = AddMedScheduledFragment.setGroupDefaults(user, WeldeNorMedsSummaryActivity.this);
                        scheduleGroupLine.showError = true;
                    }
                }

                // Strength is applied only to unflagged lines, and only when its unit maps to a
                // dose type index other than -1 and the number is not negative; otherwise the
                // default dose stays.
                if (med.details.strength != null && !scheduleGroupLine.showError) {

                    String strengthUnit = med.details.strength.unit;
                    float strengthNumber = med.details.strength.number;
                    if (MedTypeArray.getDoseTypeIndex(strengthUnit, WeldeNorMedsSummaryActivity.this) != -1 && strengthNumber >= 0) {
                        scheduleGroupLine.scheduleGroup.setType(MedTypeArray.getDoseTypeIndex(strengthUnit, WeldeNorMedsSummaryActivity.this));
                        scheduleGroupLine.scheduleGroup.setDose(strengthNumber);
                    }
                }

            } else {
                // A medicine without details or frequency still gets a saved scheduled group,
                // since getView and the wizard both read scheduleGroup.
                scheduleGroupLine.scheduleGroup = AddMedScheduledFragment.setGroupDefaults(user, WeldeNorMedsSummaryActivity.this);
                scheduleGroupLine.scheduleGroup = WizardActivity.saveScheduleMedicine(scheduleGroupLine.scheduleGroup);
                scheduleGroupLine.showError = true;
            }

            // The name comes from WeldeNorImportMedsActivity.getName; shape, color and free
            // instructions are copied unchanged.
            scheduleGroupLine.scheduleGroup.getMedicine().setName(WeldeNorImportMedsActivity.getName(med));
            scheduleGroupLine.scheduleGroup.getMedicine().setShape(med.shape);
            scheduleGroupLine.scheduleGroup.getMedicine().setColor(med.color);
            scheduleGroupLine.scheduleGroup.setFreeInstructions(med.instructions);

            // The whole imported object is kept on the group as JSON, together with the type tag
            // HUMAN_API and a WeldeNorSchedule instance.
            String scheduleJson = new Gson().toJson(med);
            scheduleGroupLine.scheduleGroup.setCustomScheduleJson(scheduleJson);

            String storedScheduleType = "HUMAN_API";
            scheduleGroupLine.scheduleGroup.setCustomScheduleType(storedScheduleType);

            WeldeNorSchedule customScheduleClass = new WeldeNorSchedule();
            scheduleGroupLine.scheduleGroup.setCustomSchedule(customScheduleClass);

            scheduleGroupLineList.add(scheduleGroupLine);

        }

        // Sorting must come before numbering, because index is the adapter position that
        // onActivityResult later uses to find the line again.
        Collections.sort(scheduleGroupLineList, new ScheduleGroupLineComparator(WeldeNorMedsSummaryActivity.this));
        setScheduleGroupLineListIndexes(scheduleGroupLineList);

        return scheduleGroupLineList;
    }

    /**
     * Saves and moves to MainActivity only when no line is flagged. Otherwise it sets every line
     * to show its error in the error color and opens a dialog, leaving the list as it is.
     */
    private void onDoneClicked() {
        List<ScheduleGroupLine> scheduleGroupLineList = adapter.getScheduleGroupLineList();
        boolean showError = checkError(scheduleGroupLineList);
        if (!showError) {
            AloomaWrapper aloomaWrapper = new AloomaWrapper();
            // Logs an event whose description carries the number of lines about to be added.
            aloomaWrapper.trackEventAndDescription("human api process done", "added meds: " + adapter.getScheduleGroupLineList().size());
            saveMedicineList(scheduleGroupLineList);
            Intent intent = new Intent(WeldeNorMedsSummaryActivity.this, MainActivity.class);
            // CLEAR_TOP closes the activities above an existing MainActivity in the task; finish
            // also closes this screen when MainActivity had to be started fresh on top of it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            changeErrorTextColor(scheduleGroupLineList);
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(WeldeNorMedsSummaryActivity.this, R.style.MaterialTheme_Dialog);
            builder.setMessage(getString(R.string.meds_summary_error));
            builder.setPositiveButton(R.string.button_ok, null);
            builder.create().show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        // Only an OK result is handled. The returned line's index selects the adapter item, whose
        // group is replaced and whose error flag is cleared. The hours text is rebuilt by
        // splitting the consumption hours string on commas; for example, "a, b" becomes "a" and
        // "b" on two lines.
        if (resultCode == RESULT_OK) {
            ScheduleGroupLine scheduleGroupLine = (ScheduleGroupLine) intent.getSerializableExtra("scheduleGroupLine");
            ScheduleGroupLine item = adapter.getItem(scheduleGroupLine.index);
            item.scheduleGroup = scheduleGroupLine.scheduleGroup;
            item.showError = false;
            item.index = scheduleGroupLine.index;
            String[] hoursString = item.scheduleGroup.getConsumptionHoursString().split(",");
            item.hours = getHoursText(hoursString);
            adapter.notifyDataSetChanged();
            setInstructionsText(adapter.getScheduleGroupLineList());
        }
    }

    /**
     * Returns true at the first flagged line; an empty list gives false.
     */
    private boolean checkError(List<ScheduleGroupLine> scheduleGroupLineList) {
        for (ScheduleGroupLine line : scheduleGroupLineList) {
            if (line.showError) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records that a medicine has been saved once, then starts the service with action
     * set_med_and_group once for each line, passing that line's group.
     */
    private void saveMedicineList(List<ScheduleGroupLine> scheduleGroupLineList) {
        Config.saveMedSavedOncePref(true, WeldeNorMedsSummaryActivity.this);
        for (ScheduleGroupLine line : scheduleGroupLineList) {
            Intent intent = new Intent(WeldeNorMedsSummaryActivity.this, AlarmService.class);
            intent.putExtra("handledScheduledGroup", line.scheduleGroup);
            intent.setAction("set_med_and_group");
            startService(intent);
        }
    }

    private void setScheduleGroupLineListIndexes(List<ScheduleGroupLine> scheduleGroupLineList) {
        int i = 0;
        for (ScheduleGroupLine line : scheduleGroupLineList) {
            line.index = i;
            i++;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        List<ScheduleGroupLine> scheduleGroupLineList = new ArrayList<ScheduleGroupLine>();
        // Stores the adapter's own list, so edits applied in onActivityResult survive; if the
        // adapter was never created, an empty list is stored. onCreate reads both values back
        // under the same keys.
        outState.putSerializable("scheduleGroupLineList", (Serializable) (adapter != null ? adapter.getScheduleGroupLineList() : scheduleGroupLineList));
        outState.putSerializable("user", user);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns true when no line is flagged and the normal instructions are shown, and false when
     * the error instructions are shown; the callers here ignore the result.
     */
    private boolean setInstructionsText(List<ScheduleGroupLine> scheduleGroupLineList) {
        TextView instructions = (TextView) findViewById(R.id.meds_summary_instructions);
        boolean errorFound = checkError(scheduleGroupLineList);
        if (errorFound) {
            instructions.setText(getString(R.string.meds_summary_error_instructions));
        } else {
            instructions.setText(getString(R.string.meds_summary_instructions));
            return true;
        }
        return false;
    }

    /**
     * Generates default consumption hours for number, using FREQUENCY when the reminder type is 0
     * and INTERVAL otherwise. It writes the hours string, the hour values, the daily count, the
     * quantities and the display text onto the line, then returns the same line object.
     */
    private ScheduleGroupLine setGroupHours(ScheduleGroupLine scheduleGroupLine, float number) {
        ArrayList<HourLine> consHours = HoursHelper.getDefaultConsumptionHours((scheduleGroupLine.scheduleGroup.getReminderType() == ScheduleGroup.REMINDER_TYPE_FREQUENCY) ? HoursHelper.IntervalType.FREQUENCY : HoursHelper.IntervalType.INTERVAL,
                number);

        String[] consumptionHoursArr = HoursHelper.convertHoursToLocale(WeldeNorMedsSummaryActivity.this, consHours);
        String consumptionHoursStr = HoursHelper.getHoursString(consHours);
        scheduleGroupLine.scheduleGroup.setConsumptionHoursString(consumptionHoursStr);

        // dayConsumption is the number of generated hours; for example, three hours give 3.
        float consumptionHoursObj[] = HoursHelper.convertHoursLineArrayToPrimitiveFloat(consHours);

        scheduleGroupLine.scheduleGroup.setConsumptionHours(consumptionHoursObj);
        scheduleGroupLine.scheduleGroup.setDayConsumption(consumptionHoursObj.length);
        scheduleGroupLine.scheduleGroup.setQuantityArr(HoursHelper.getQuantitiesFloatArray(consHours));
        scheduleGroupLine.scheduleGroup.setQuantityString(HoursHelper.getQuantitiesString(consHours));

        scheduleGroupLine.hours = getHoursText(consumptionHoursArr);
        return scheduleGroupLine;
    }

    /**
     * Joins the trimmed entries with newlines and then drops the last newline; for example, {" a",
     * "b "} gives "a\nb".
     */
    private String getHoursText(String[] hoursString) {
        String hoursText = "";
        for (String s : hoursString) {
            hoursText += s.trim() + "\n";
        }
        hoursText = hoursText.substring(0, hoursText.length() - 1);
        return hoursText;

    }

    /**
     * Sets the flag on every line, but getView reads it only for flagged lines, where it switches
     * the error text to the error color.
     */
    private void changeErrorTextColor(List<ScheduleGroupLine> scheduleGroupLineList) {
        for (ScheduleGroupLine line : scheduleGroupLineList) {
            line.changeTextColor = true;
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Holds a row's child views in the row's tag, so getView looks them up only when it inflates a
     * new row.
     */
    static class ViewHolder {
        ImageView medIcon;
        ImageView medIconBadge;
        TextView medName;
        TextView medInstructions;
        TextView medHours;
        TextView error;

    }

    /**
     * Adapter over the same list object that the activity builds and saves;
     * getScheduleGroupLineList returns that list, so changes to its items are seen through both.
     */
    public static class WeldeNorMedsSummaryAdapter extends ArrayAdapter<ScheduleGroupLine> {

        private Context context;
        private ArrayList<ScheduleGroupLine> scheduleGroupLineList = new ArrayList<ScheduleGroupLine>();

        public WeldeNorMedsSummaryAdapter(Context context, ArrayList<ScheduleGroupLine> scheduleGroupLineList) {
            super(context, R.layout.meds_summary_line, scheduleGroupLineList);
            this.context = context;
            this.scheduleGroupLineList = scheduleGroupLineList;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {

            ViewHolder holder;
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.meds_summary_line, parent, false);
                holder = new ViewHolder();
                holder.medIcon = (ImageView) row.findViewById(R.id.meds_summary_medicine_icon);
                holder.medIconBadge = (ImageView) row.findViewById(R.id.meds_summary_medicine_icon_badge);
                holder.medName = (TextView) row.findViewById(R.id.meds_summary_medicine_name);
                holder.medInstructions = (TextView) row.findViewById(R.id.med_summary_medicine_instructions);
                holder.error = (TextView) row.findViewById(R.id.meds_summary_error);
                holder.medHours = (TextView) row.findViewById(R.id.meds_summary_medicine_hours);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            ScheduleGroupLine scheduleGroupLine = getItem(position);
            ScheduleGroup scheduleGroup = scheduleGroupLine.scheduleGroup;

            // The pill icon is drawn again from the shape and color each time a row is bound.
            Bitmap bm = UIHelper.createPillBitmap(scheduleGroup.getMedicine().getShape(), scheduleGroup.getMedicine().getColor(), context);
            holder.medIcon.setImageBitmap(bm);
            holder.medName.setText(scheduleGroup.getMedicine().getName());

            // Flagged lines show the error text and badge and hide the hours; recycled rows get
            // their visibility set in both branches. The error color is applied only after Done
            // has failed.
            if (scheduleGroupLine.showError) {
                holder.error.setVisibility(View.VISIBLE);
                holder.medIconBadge.setVisibility(View.VISIBLE);
                holder.medHours.setVisibility(View.GONE);
                if (scheduleGroupLine.changeTextColor) {
                    holder.error.setTextColor(context.getResources().getColor(R.color.weldeNorErrorColor));
                }
            } else {
                holder.error.setVisibility(View.GONE);
                holder.medIconBadge.setVisibility(View.GONE);
                holder.medHours.setVisibility(View.VISIBLE);
            }

            String instructions = scheduleGroup.getFreeInstructions();
            // Null or empty instructions hide the instructions view.
            if (!TextUtils.isEmpty(instructions)) {
                holder.medInstructions.setVisibility(View.VISIBLE);
                holder.medInstructions.setText(instructions);
            } else {
                holder.medInstructions.setVisibility(View.GONE);
            }
            holder.medHours.setText(scheduleGroupLine.hours);
            return row;
        }

        public ArrayList<ScheduleGroupLine> getScheduleGroupLineList() {
            return scheduleGroupLineList;
        }
    }

    /**
     * Lines with the same error flag are ordered by name, ignoring case. Otherwise the flagged
     * line comes first, because the unflagged line compares as greater.
     */
    static class ScheduleGroupLineComparator implements Comparator<ScheduleGroupLine> {

        final WeldeNorMedsSummaryActivity activity;

        ScheduleGroupLineComparator(WeldeNorMedsSummaryActivity activity) {
            this.activity = activity;
        }

        @Override
        public int compare(ScheduleGroupLine a, ScheduleGroupLine b) {
            // Example: with a unflagged and b flagged, the result is 1, so a sorts after b.
            return (a.showError == b.showError)
                    ? a.scheduleGroup.getMedicine().getName().compareToIgnoreCase(b.scheduleGroup.getMedicine().getName())
                    : (!a.showError && b.showError) ? 1 : -1;
        }
    }
}
