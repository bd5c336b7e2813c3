/*
 * Builds and drives the "every day" reminder sub-card, where the user picks either a number of
 * doses per day or a fixed hour interval and then edits the list of dose times. inflate loads the
 * group from the fragment, restores its saved times into hoursList and renders them; every later
 * change (type choice, time edit) regenerates or edits hoursList and goes through setViews, which
 * sorts, redraws and writes the list back into the group. Dialogs are shown with the fragment as
 * target, and their results come back through onReminderTypeSelected, onHourSet, onDateSet and
 * onGroupEndDateSet. The start and end date section stays hidden until "more options" is tapped.
 */
package com.zallavia.android.base.client.views.addmed;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.zallavia.android.base.client.adapters.HoursLineHolder;
import com.zallavia.android.base.client.fragments.CustomGroupEndDateDialog;
import com.zallavia.android.base.client.fragments.GroupEndDateDialog;
import com.zallavia.android.base.client.fragments.HoursPickerDialog;
import com.zallavia.android.base.client.fragments.MedReminderCardFragment;
import com.zallavia.android.base.client.fragments.ReminderTypeDialog;
import com.zallavia.android.base.dataobjects.ScheduleGroup;
import com.zallavia.android.base.dataobjects.ScheduleGroup.GroupReminderState;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.pain.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps hoursList and the group's stored hours in step: each redraw ends with
 * saveHoursToGroupData, so the group always holds what the card shows.
 */
public class EveryDayReminderSubCard extends BaseReminderSubCard {

    private static final String TAG = "EveryDayReminderSubCard";

    /**
     * Request codes passed to setTargetFragment so the fragment can tell which dialog a result
     * comes from.
     */
    private static final int REQUEST_CODE_REMINDER_TYPE_DIALOG = 0;

    private static final int REQUEST_CODE_HOUR_PICKER = 1;

    private static final int REQUEST_CODE_END_DATE_DIALOG = 2;

    private static final int REQUEST_CODE_CUSTOM_END_DATE_DIALOG = 3;

    //SPINNER MODE
    public static final int SPINNER_TYPE_FREQ = 0;
    /**
     * Kinds of entries in the reminder type list. For FREQ the number is doses per day and for
     * INTERVAL it is hours between doses; HEADER, SEPARATOR and DOTS entries carry -1 as their
     * number.
     */
    public static final int SPINNER_TYPE_INTERVAL = 1;
    public static final int SPINNER_TYPE_HEADER = 2;
    public static final int SPINNER_TYPE_DOTS = 3;
    public static final int SPINNER_TYPE_SEPEARTOR = 4;

    private View subCardView;
    private Context context;
    private TextView endDateText;

    /**
     * First hour of the day from the user's settings; the first FREQ line starts here, and so do
     * intervals until the first line is edited.
     */
    private float startingHour;

    public static class HoursComparator implements Comparator<HoursLineHolder> {

        @Override
        public int compare(HoursLineHolder a, HoursLineHolder b) {
            // Lines with a missing holder or time compare as equal, so they stay where the sort
            // finds them instead of throwing.
            if (a == null || b == null || a.time == null || b.time == null) return 0;
            return a.time.compareTo(b.time);
        }
    }

    private LinearLayout hoursContainer;
    private MedReminderCardFragment fragment;
    private ReminderTypeObject currentGroupReminderType;
    private TextView chosenReminderText;
    private SimpleDateFormat df;
    private List<ReminderTypeObject> freqIntervalArray;
    private List<HoursLineHolder> hoursList;
    private ScheduleGroup group;
    /**
     * Fixed hour of the last dose in FREQ mode; doses between the first and last are spread over
     * startingHour..END_HOUR.
     */
    private final float END_HOUR = 20;
    private TextView startDateText;

    /**
     * One selectable entry in the reminder type dialog, and also the card's current selection
     * (currentGroupReminderType).
     */
    public class ReminderTypeObject implements Serializable {
        private int type;
        private float number;
        private String text;

        public ReminderTypeObject(int type, float number, String text) {
            this.type = type;
            this.number = number;
            this.text = text;
        }

        public ReminderTypeObject(int type, float number) {
            this.type = type;
            this.number = number;
            this.text = null;
        }

        public int getType() {
            return type;
        }

        public float getNumber() {
            return number;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ReminderTypeObject)) return false;

            ReminderTypeObject that = (ReminderTypeObject) o;

            // Any two non-positive numbers count as equal, and likewise any two negative types, so
            // placeholder entries with -1 match each other on that field. Example: (HEADER, -1) vs
            // (SEPARATOR, -1) match on number but not on type (2 vs 4), so they are not equal.
            boolean isNumberEqual =
                    (number > 0) ? (number == that.number) : !(that.number > 0);

            boolean isTypeEqual =
                    (type >= 0) ? (type == that.type) : !(that.type >= 0);
            return isNumberEqual && isTypeEqual;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setNumber(float number) {
            this.number = number;
        }

        /**
         * Returns this, unchanged, for FREQ and INTERVAL entries and null for every other kind, so
         * callers only get a non-null value for entries that produce hours.
         */
        public ReminderTypeObject parseFromSpinner() {
            switch (type) {
                case SPINNER_TYPE_FREQ: {
                    type = SPINNER_TYPE_FREQ;
                    break;
                }
                case SPINNER_TYPE_INTERVAL: {
                    type = SPINNER_TYPE_INTERVAL;
                    break;
                }
                default: {
                    return null;
                }
            }

            return this;
        }
    }

    public EveryDayReminderSubCard(MedReminderCardFragment fragment) {
        this.fragment = fragment;
        context = fragment.getActivity();
    }

    @Override
    public View inflate(LayoutInflater inflater) {
        // Views must be bound before the listeners below and before setViews, which writes into
        // chosenReminderText and hoursContainer.
        subCardView = inflater.inflate(R.layout.reminder_card_every_day, null, false);
        hoursContainer = (LinearLayout) subCardView.findViewById(R.id.reminder_card_every_day_hours_container);
        chosenReminderText = (TextView) subCardView.findViewById(R.id.reminder_card_every_day_chosen_reminder);
        subCardView.findViewById(R.id.reminder_card_every_day_start_end_date).setVisibility(View.GONE);
        endDateText = (TextView) subCardView.findViewById(R.id.reminder_card_every_day_end_date);
        startDateText = (TextView) subCardView.findViewById(R.id.reminder_card_every_day_start_date);


        chosenReminderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTypesListDialog(false);
            }
        });

        subCardView.findViewById(R.id.reminder_card_every_day_more_options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoreOptionsClicked();
            }
        });

        subCardView.findViewById(R.id.reminder_card_every_day_start_date_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartDateClicked();
            }
        });

        subCardView.findViewById(R.id.reminder_card_every_day_end_date_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEndDateClicked();
            }
        });

        setClickListeners();

        // Display format for the hour lines: 12-hour with AM/PM when the user's preference asks
        // for it, else 24-hour. Saving always uses its own 24-hour English format.
        if (!Config.loadAMPMPref(context)) {
            df = new SimpleDateFormat("HH:mm");
        } else {
            df = new SimpleDateFormat("hh:mm a");
        }
        startingHour = Config.loadReminderStartHour(context);
        intervalStartingHour = startingHour;
        group = getGroup();
        // initializeGroupReminders may reset the type and number, so both are captured first and
        // put back afterwards to keep the group's existing choice.
        float numberBeforeInit = group.getReminderNumber();
        int typeBeforeInit = group.getReminderType();

        group.initializeGroupReminders(ScheduleGroup.GroupReminderState.EVERY_DAY);
        if (group.getReminderType() != typeBeforeInit) {
            group.setReminderType(typeBeforeInit);
        }
        if (group.getReminderNumber() != numberBeforeInit) {
            group.setReminderNumber(numberBeforeInit);
        }
        // A new group with no saved hours gets one line at startingHour, which
        // loadHoursListFromGroupData then reads back.
        if (TextUtils.isEmpty(group.getConsumptionHoursString())) {
            setHourForNewGroup();
        }
        hoursList = new ArrayList<HoursLineHolder>();
        loadHoursListFromGroupData();
        // currentGroupReminderType must exist before setViews, which reads its text and type.
        currentGroupReminderType = new ReminderTypeObject(group.getReminderType()
                , group.getReminderNumber()
                , getFreqIntervalString(group.getReminderType()
                , group.getReminderNumber()));

        // Left empty here; filled by loadProperArray each time the type dialog opens.
        freqIntervalArray = new ArrayList<ReminderTypeObject>();

        setViews();
        return subCardView;
    }

    final void onEndDateClicked() {
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(group.getStartDate());
        // The dialog gets the group's start date; its result reaches onGroupEndDateSet through the
        // fragment.
        GroupEndDateDialog groupEndDateDialog = GroupEndDateDialog.newInstance(startDate);
        groupEndDateDialog.setTargetFragment(fragment, REQUEST_CODE_END_DATE_DIALOG);
        groupEndDateDialog.show(fragment.getFragmentManager(), GroupEndDateDialog.class.getSimpleName());
    }

    final void onStartDateClicked() {
        Calendar startDateCalendar = Calendar.getInstance();
        startDateCalendar.setTime(group.getStartDate());
        showDatePicker(startDateCalendar);
    }

    /**
     * Shows the date section, hides the button, and seeds defaults: start today at midnight and an
     * end of "continuous", which setEndDate recognises by that label.
     */
    final void onMoreOptionsClicked() {
        subCardView.findViewById(R.id.reminder_card_every_day_start_end_date).setVisibility(View.VISIBLE);
        subCardView.findViewById(R.id.reminder_card_every_day_more_options).setVisibility(View.GONE);
        Calendar today = Calendar.getInstance();
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        setStartDate(today);
        setEndDate(context.getString(R.string.group_end_date_continuous));
    }

    @Override
    public void setViews() {
        chosenReminderText.setText(currentGroupReminderType.getText());
        setHoursList();

    }

    private void setHoursList() {
        hoursContainer.removeAllViews();
        // FREQ lines are shown in clock order; INTERVAL lines keep their first line first, so a
        // schedule that wraps past midnight stays in dose order.
        if (currentGroupReminderType.getType() == SPINNER_TYPE_FREQ) {
            Collections.sort(hoursList, new HoursComparator());
        } else {
            sortHoursListFromStartHour();
        }
        for (HoursLineHolder hour : hoursList) {
            View v = createHourLineView(hour);
            hoursContainer.addView(v);
        }
        saveHoursToGroupData(getGroup(), hoursList);
    }

    /**
     * Sorts by time, then rotates the list so the line that was first comes first again. Example:
     * [08:00, 14:00, 20:00, 02:00] sorts to [02:00, 08:00, 14:00, 20:00]; 08:00 is at index 1, so
     * one rotation gives [08:00, 14:00, 20:00, 02:00]. If indexOf returns -1, no rotation happens.
     */
    private void sortHoursListFromStartHour() {
        if (!hoursList.isEmpty()) {
            HoursLineHolder firstLine = hoursList.get(0);
            Collections.sort(hoursList, new HoursComparator());
            int index = hoursList.indexOf(firstLine);
            for (int i = 0; i < index; i++) {
                HoursLineHolder temp = hoursList.get(0);
                hoursList.remove(temp);
                hoursList.add(temp);
            }
        }
    }

    private ScheduleGroup getGroup() {
        return fragment.getGroup();
    }

    @Override
    public void onReminderTypeSelected(ReminderTypeObject reminderType) {
        // FREQ and INTERVAL rebuild hoursList and become the current selection; DOTS reopens the
        // dialog with the full list and keeps the current choice; headers and separators change
        // nothing, though setViews still redraws.
        switch (reminderType.getType()) {
            case SPINNER_TYPE_FREQ: {
                setFreqHours(reminderType.parseFromSpinner());
                currentGroupReminderType = reminderType.parseFromSpinner();
                break;
            }
            case SPINNER_TYPE_INTERVAL: {
                setIntervalHours(reminderType.parseFromSpinner());
                currentGroupReminderType = reminderType.parseFromSpinner();
                break;
            }
            case SPINNER_TYPE_DOTS: {
                openTypesListDialog(true);
                break;
            }
        }
        setViews();
    }

    /**
     * Start of the INTERVAL schedule; equals startingHour until the user edits the first line in
     * interval mode (see onHourSet).
     */
    private float intervalStartingHour;

    /**
     * Rebuilds the FREQ schedule: one dose at startingHour, one at END_HOUR, and the rest evenly
     * spaced between. Line order here is start, end, then the middle doses; setHoursList sorts
     * them afterwards.
     */
    private void setFreqHours(ReminderTypeObject reminderType) {
        hoursList.clear();
        HoursLineHolder start = HoursLineHolder.newInstance((int) startingHour, 0, 1);
        HoursLineHolder end = HoursLineHolder.newInstance((int) END_HOUR, 0, 1);

        hoursList.add(start);

        if (reminderType.getNumber() == 1) {
            //now only start hour will appear
            return;
        } else {
            hoursList.add(end);

            //in case there are at least 3 reminders, spread the rest between start and end
            if (reminderType.getNumber() > 2) {
                //the difference in hours between reminders
                float hourDiff = (END_HOUR - startingHour) / (reminderType.getNumber() - 1);
                // When doses are more than half an hour apart, each middle time snaps to :00 or
                // :30; otherwise exact minutes are kept.
                boolean isRoundHours = hourDiff > 0.5;
                for (int i = 2; i <= reminderType.getNumber() - 1; i++) {
                    // Example with startingHour 8 and 6 doses: hourDiff = 12/5 = 2.4, giving 10.4
                    // -> 10:30, 12.8 -> 13:00, 15.2 -> 15:00, 17.6 -> 17:30, plus 08:00 and 20:00.
                    float fractionHour = startingHour + (i - 1) * hourDiff;
                    int h;
                    int mins;
                    if (isRoundHours) {
                        float f = fractionHour - ((int) Math.floor(fractionHour));
                        mins = (f > 0.25 && f < 0.75) ? 30 : 0;
                        // A fraction within a quarter hour of :30 keeps the floor hour with 30
                        // minutes; otherwise the hour rounds to the nearest whole hour.
                        h = (mins == 30) ? (int) Math.floor(fractionHour) : Math.round(fractionHour);
                    } else {
                        h = (int) Math.floor(fractionHour);
                        mins = (int) ((fractionHour - h) * 60);
                    }
                    HoursLineHolder hoursLineHolder = HoursLineHolder.newInstance(h, mins, 1);
                    hoursList.add(hoursLineHolder);
                }
            }
        }

    }

    /**
     * Fills one full day of doses from intervalStartingHour at steps of the chosen hour count,
     * wrapping hours past midnight. Example: start 8, every 6 hours: 8, 14, 20, 26 -> 08:00,
     * 14:00, 20:00, 02:00; 32 is excluded because the loop stops before start + 24.
     */
    private void setIntervalHours(ReminderTypeObject reminderType) {
        float endinAddition = 24 + intervalStartingHour;
        hoursList.clear();
        for (float f = intervalStartingHour; f < endinAddition; f += reminderType.getNumber()) {
            int h = (int) Math.floor(f);
            // Fractional hours become minutes, e.g. 9.5 -> 09:30.
            int mins = Math.round((f - h) * 60);
            HoursLineHolder line = HoursLineHolder.newInstance(h % 24, mins, 1);
            hoursList.add(line);
        }
    }

    public void setClickListeners() {

    }

    private void setHourForNewGroup() {
        List<HoursLineHolder> initHours = new ArrayList<HoursLineHolder>();
        initHours.add(HoursLineHolder.newInstance((int) startingHour, 0, 1));
        // Writes straight to the group; hoursList is filled from the group right after, in
        // inflate.
        saveHoursToGroupData(group, initHours);
    }

    /**
     * Full list: a header, the doses-per-day options from the frequency resource array, a
     * separator, a header, then the interval options. Each resource string must parse as a float.
     */
    private void loadExpandSpinnerArray() {
        freqIntervalArray.clear();
        freqIntervalArray.add(new ReminderTypeObject(SPINNER_TYPE_HEADER, -1
                , fragment.getString(R.string.every_day_card_times_a_day_label)));

        String[] timesArray = fragment.getResources().getStringArray(R.array.frequency_reminders);
        for (String s : timesArray) {
            float f = Float.valueOf(s);
            freqIntervalArray.add(new ReminderTypeObject(SPINNER_TYPE_FREQ, f, getFreqIntervalString(SPINNER_TYPE_FREQ, f)));
        }

        freqIntervalArray.add(new ReminderTypeObject(SPINNER_TYPE_SEPEARTOR, -1, null));
        freqIntervalArray.add(new ReminderTypeObject(SPINNER_TYPE_HEADER, -1
                , fragment.getString(R.string.every_day_card_intevals)));

        String[] intervalsArray = fragment.getResources().getStringArray(R.array.interval_reminders);
        for (String s : intervalsArray) {
            float f = Float.valueOf(s);
            freqIntervalArray.add(new ReminderTypeObject(SPINNER_TYPE_INTERVAL, f, getFreqIntervalString(SPINNER_TYPE_INTERVAL, f)));
        }
    }

    /**
     * Short list of common choices; the trailing "..." DOTS entry makes onReminderTypeSelected
     * open the full list.
     */
    private void loadShortSpinnerArray() {
        freqIntervalArray.clear();

        freqIntervalArray.add(new ReminderTypeObject(SPINNER_TYPE_FREQ, 1, getFreqIntervalString(SPINNER_TYPE_FREQ, 1)));
        freqIntervalArray.add(new ReminderTypeObject(SPINNER_TYPE_FREQ, 2, getFreqIntervalString(SPINNER_TYPE_FREQ, 2)));
        freqIntervalArray.add(new ReminderTypeObject(SPINNER_TYPE_FREQ, 3, getFreqIntervalString(SPINNER_TYPE_FREQ, 3)));
        freqIntervalArray.add(new ReminderTypeObject(SPINNER_TYPE_FREQ, 4, getFreqIntervalString(SPINNER_TYPE_FREQ, 4)));
        freqIntervalArray.add(new ReminderTypeObject(SPINNER_TYPE_FREQ, 6, getFreqIntervalString(SPINNER_TYPE_FREQ, 6)));

        freqIntervalArray.add(new ReminderTypeObject(SPINNER_TYPE_INTERVAL, 1, getFreqIntervalString(SPINNER_TYPE_INTERVAL, 1)));
        freqIntervalArray.add(new ReminderTypeObject(SPINNER_TYPE_INTERVAL, 2, getFreqIntervalString(SPINNER_TYPE_INTERVAL, 2)));
        freqIntervalArray.add(new ReminderTypeObject(SPINNER_TYPE_INTERVAL, 3, getFreqIntervalString(SPINNER_TYPE_INTERVAL, 3)));

        freqIntervalArray.add(new ReminderTypeObject(SPINNER_TYPE_DOTS, -1, "..."));
    }

    /**
     * Label for an entry: 1 and 2 doses, and an interval of 1 hour, have their own strings; other
     * numbers are put into a format string. Types other than FREQ and INTERVAL get null.
     */
    private String getFreqIntervalString(int type, float n) {

        String number = StringHelper.roundFloatIfNeeded(n);

        if (type == SPINNER_TYPE_FREQ) {
            if (n == 1)
                return fragment.getString(R.string.once_a_day);
            else if (n == 2)
                return fragment.getString(R.string.twice_a_day);
            else
                return String.format(fragment.getString(R.string.times_a_day), number);
        } else if (type == SPINNER_TYPE_INTERVAL) {
            if (n == 1)
                return fragment.getString(R.string.every_hour);
            else
                return String.format(fragment.getString(R.string.every_x_hours), number);
        }
        return null;
    }

    /**
     * Without isExpand, the short list is used only if it contains the current selection (by
     * ReminderTypeObject.equals); otherwise the full list is loaded so the current choice can be
     * shown. Example: a current choice of 5 doses a day is not in the short list, so the full list
     * opens.
     */
    private void loadProperArray(boolean isExpand) {
        if (isExpand) {
            loadExpandSpinnerArray();
        } else {
            loadShortSpinnerArray();
            //if it's not exist in short array then load the other
            for (int i = 0; i < freqIntervalArray.size(); i++) {
                if (freqIntervalArray.get(i).equals(currentGroupReminderType)) {
                    return;
                }
            }
            loadExpandSpinnerArray();
        }
    }

    final void openTypesListDialog(boolean isExpand) {
        loadProperArray(isExpand);
        ReminderTypeDialog spinnerrDialog = ReminderTypeDialog.newInstance(freqIntervalArray, currentGroupReminderType);
        spinnerrDialog.setTargetFragment(fragment, 0);
        spinnerrDialog.show(fragment.getFragmentManager(), ReminderTypeDialog.class.getSimpleName());
    }

    private View createHourLineView(HoursLineHolder holder) {
        // The holder is stored as the row's tag so the click listener edits the same line object
        // that is in hoursList.
        View res = fragment.getActivity().getLayoutInflater().inflate(R.layout.reminder_card_hour_line, null);
        res.setTag(holder);

        ((TextView) res.findViewById(R.id.reminder_card_hour_line_hour)).setText(df.format(holder.time));
        ((TextView) res.findViewById(R.id.reminder_card_hour_line_quantity)).setText(context.getResources()
                .getString(R.string.take_dose_quant, String.format(Locale.getDefault(), "%.2f", holder.qunatity))
                .toLowerCase(Locale.getDefault()));

        res.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HoursLineHolder holder = (HoursLineHolder) v.getTag();
                openTimePicker(holder);
            }
        });

        return res;
    }

    /**
     * Converts the lines into the group's stored forms: a float hour per line (14:30 -> 14.5), a
     * "HH:mm, HH:mm" string, and per-line quantities as an array and a "1.00,1.50," string.
     * English locale keeps a '.' decimal and ASCII digits, matching the parsing in
     * loadHoursListFromGroupData.
     */
    public static void saveHoursToGroupData(ScheduleGroup group, List<HoursLineHolder> hoursList) {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        if (!hoursList.isEmpty()) {
            float[] timeline = new float[hoursList.size()];
            StringBuilder sb = new StringBuilder();
            float[] quantityArr = new float[hoursList.size()];
            StringBuilder quantityLine = new StringBuilder();

            int i = 0;
            for (HoursLineHolder holder : hoursList) {
                Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                calendar.setTime(holder.time);
                float h = calendar.get(Calendar.HOUR_OF_DAY);
                float min = calendar.get(Calendar.MINUTE);

                timeline[i] = h + (min / 60);
                sb.append(df.format(holder.time)).append(", ");

                quantityArr[i] = holder.qunatity;
                quantityLine.append(String.format(Locale.ENGLISH, "%.2f", holder.qunatity)).append(',');
                i++;
            }
            group.setDayConsumption(timeline.length);
            group.setConsumptionHours(timeline);
            // Drops the trailing ", " left after the last time.
            group.setConsumptionHoursString(sb.substring(0, sb.length() - 2));

            group.setQuantityArr(quantityArr);
            group.setQuantityString(quantityLine.toString());
        } else {
            // With no lines, hours and quantities are cleared to null arrays and empty strings.
            group.setConsumptionHours(null);
            group.setConsumptionHoursString("");
            group.setQuantityArr(null);
            group.setQuantityString("");
        }
        Mlog.d(TAG, "saved hours string: " + group.getConsumptionHoursString());
    }

    private boolean isFirstLineEdited;

    /**
     * Must run before onHourSet: it records whether the first line is being edited and removes the
     * line from hoursList, so the picked time is added back in onHourSet instead of duplicating
     * the old one.
     */
    final void openTimePicker(HoursLineHolder hour) {
        isFirstLineEdited = (hour.equals(hoursList.get(0))) ? true : false;
        Date hourToDisplay = null;
        float quantity = 1;
        if (hour != null) {
            hoursList.remove(hour);
            hourToDisplay = hour.time;
            quantity = hour.qunatity;
        }
        HoursPickerDialog hoursDialog = HoursPickerDialog.newInstance(-2, hourToDisplay, quantity, true);
        hoursDialog.setTargetFragment(fragment, REQUEST_CODE_HOUR_PICKER);
        hoursDialog.show(fragment.getFragmentManager(), HoursPickerDialog.class.getSimpleName());
    }

    /**
     * Parses the group's "HH:mm, HH:mm" string into lines, pairing each row with the quantity at
     * the same index. Hours and minutes must parse; only a quantity that fails to parse falls back
     * to 1 and is logged.
     */
    private void loadHoursListFromGroupData() {
        hoursList.clear();
        Mlog.v(TAG, "load hours string: " + group.getConsumptionHoursString());
        if (!TextUtils.isEmpty(group.getConsumptionHoursString())) {
            String rows[] = group.getConsumptionHoursString().split(",");
            int i = 0;
            String[] quantityArr = GeneralHelper.getHoursAndQuantityArrays(group, rows, false, context);
            for (String s : rows) {
                String q = quantityArr[i];
                s = s.trim();
                String values[] = s.split(":");
                String hourStr = values[0].trim();
                String minutesStr = values[1].trim();
                int h = Integer.valueOf(hourStr);
                int mm = Integer.valueOf(minutesStr);
                float quantity = 1;
                try {
                    quantity = Float.valueOf(q);
                } catch (NumberFormatException ex) {
                    Crashlytics.logException(ex);
                }

                HoursLineHolder hh = HoursLineHolder.newInstance(h, mm, quantity);
                hoursList.add(hh);
                i++;
            }
        }
    }

    @Override
    public void onHourSet(HoursLineHolder holder) {
        int currentType = currentGroupReminderType.getType();
        // Fractional hour of the picked time, used only when it becomes the new interval start.
        float hour = holder.time.getHours() + (holder.time.getMinutes() / 60.0f);
        // The picked time matches a line still in the list, meaning it collided with another dose.
        if (hoursList.contains(holder)) {
            if (currentType == SPINNER_TYPE_FREQ) {
                // In FREQ mode the two doses merge: the existing line is replaced by the new
                // holder and the doses-per-day count drops by one, with its label rebuilt.
                // Example: "4 times a day" becomes 3.
                int i = hoursList.indexOf(holder);
                hoursList.remove(i);
                hoursList.add(holder);
                Mlog.d(TAG, "same hour, updating frequency number");
                currentGroupReminderType.setNumber(currentGroupReminderType.getNumber() - 1);
                currentGroupReminderType.setText(getFreqIntervalString(currentGroupReminderType.getType(), currentGroupReminderType.getNumber()));
            } else if (currentType == SPINNER_TYPE_INTERVAL) {
                // In INTERVAL mode a collision rebuilds the whole schedule from
                // intervalStartingHour, discarding the edit.
                setIntervalHours(currentGroupReminderType);
            }
        } else {
            // Editing the first line in INTERVAL mode shifts the whole schedule to start at the
            // picked time; other edits just add the line, and setViews re-sorts it.
            if (isFirstLineEdited && currentType == SPINNER_TYPE_INTERVAL) {
                //editing the first line moves the start of the intervals
                intervalStartingHour = hour;
                setIntervalHours(currentGroupReminderType);
            } else {
                hoursList.add(holder);
            }
        }
        setViews();
    }


    private void showDatePicker(Calendar calendar) {
        // The fragment is the date listener; the chosen date arrives in onDateSet.
        DatePickerDialog dialog = new DatePickerDialog(context,
                fragment, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear,
                          int dayOfMonth) {
        Calendar today = Calendar.getInstance();
        // The start date is stored at midnight of the chosen day.
        today.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
        setStartDate(today);
    }

    private void setStartDate(Calendar date) {

        group.setStartDate(date.getTime());
        SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        String formattedDate = df.format(date.getTime());

        ((TextView) subCardView.findViewById(R.id.reminder_card_every_day_start_date)).setText("" + formattedDate);

        // A fixed-length course keeps its number of days, so the end date is recomputed from the
        // new start.
        if (!group.isContinues() && group.getDaysToTake() >= 0) {
            setEndDate(Integer.toString(group.getDaysToTake()));
        }
    }

    /**
     * Takes either a label or a number of days. The continuous label marks the group as
     * open-ended; the custom label opens a dialog instead of changing anything; any other text is
     * parsed as days, and the end shown is the start date plus that many days (start plus 7 for
     * "7"). Labels match regardless of case.
     */
    private void setEndDate(String dateOrTimes) {

        boolean isContinuesTret = fragment.getString(R.string.group_end_date_continuous).equalsIgnoreCase(dateOrTimes);
        boolean isCustomTret = fragment.getString(R.string.group_end_date_custom).equalsIgnoreCase(dateOrTimes);

        if (isContinuesTret) {
            group.setContinues(true);
            endDateText.setText(context.getText(R.string.group_end_date_continuous));
        } else if (isCustomTret) {
            openCustomEndDateDialog();
        } else { //its actually a number of days to take
            int times = 0;
            try {
                times = Integer.parseInt(dateOrTimes);
                group.setContinues(false);
                group.setDaysToTake(times);
                Calendar c = Calendar.getInstance();
                c.setTime(group.getStartDate());
                c.add(Calendar.DAY_OF_YEAR, times);
                SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                String formattedDate = df.format(c.getTime());

                endDateText.setText("" + formattedDate);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onGroupEndDateSet(String endDateOrTimes) {
        setEndDate(endDateOrTimes);
    }

    private void openCustomEndDateDialog() {
        CustomGroupEndDateDialog customEndDateDialog = CustomGroupEndDateDialog.newInstance();
        // Target request code REQUEST_CODE_CUSTOM_END_DATE_DIALOG lets the fragment route this
        // dialog's result apart from the preset end date dialog.
        customEndDateDialog.setTargetFragment(fragment, REQUEST_CODE_CUSTOM_END_DATE_DIALOG);
        customEndDateDialog.show(fragment.getFragmentManager(), CustomGroupEndDateDialog.class.getSimpleName());
    }
}
