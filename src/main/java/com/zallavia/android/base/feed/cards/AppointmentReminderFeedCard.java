/*
 * Shows a feed reminder for one Appointment, with its title, the doctor's name and avatar,
 * optional notes, date and time, and buttons to open the report screen or dismiss the card. The
 * card is stored as a FeedDbItem whose JSON holds only the appointment id. createFromJson reads
 * that id back and reloads the Appointment through DatabaseManager, so the appointment has to be
 * in the database for the card to be rebuilt. The unique id comes from the appointment id, which
 * ties together the stored row, the row that replaceFeedDbItem receives and the row that
 * dismissing deletes.
 */
package com.zallavia.android.base.feed.cards;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.zallavia.android.base.activities.SendReportActivity;
import com.zallavia.android.base.dataobjects.Appointment;
import com.zallavia.android.base.dataobjects.FeedDbItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.AloomaWrapper;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class AppointmentReminderFeedCard extends LocalFeedCard {
    public static final String tag = "feed.local.appointmentReminder";

    /**
     * Both constructors set this to SORT_ORDER_APPOINTMENT_REMINDER, and toDbItem copies it into
     * the row's sort order.
     */
    private int sortIndex;
    /**
     * Written into the FeedDbItem by toDbItem. A card rebuilt by createFromJson starts as false,
     * because the JSON does not carry this flag.
     */
    private boolean isUnread;
    /**
     * Every displayed value and the unique id are read from this. The no-argument constructor
     * leaves it null, so on such an instance only methods that never read it, such as
     * createFromJson, can complete.
     */
    private Appointment appointment;

    /**
     * Builds an unread card and passes its row to replaceFeedDbItem. The row key is getUniqueId,
     * so a second reminder for the same appointment id carries the same key.
     */
    public static void addAppointmentReminderCard(Appointment appointment){
        AppointmentReminderFeedCard appointmentReminderFeedCard = new AppointmentReminderFeedCard(appointment);
        appointmentReminderFeedCard.setUnread(true);
        FeedDbItem dbItem = appointmentReminderFeedCard.toDbItem();
        DatabaseManager.getInstance().replaceFeedDbItem(dbItem);
    }

    public AppointmentReminderFeedCard() {
        sortIndex = FeedCardType.SORT_ORDER_APPOINTMENT_REMINDER;
    }

    public AppointmentReminderFeedCard(Appointment appointment){
        this.appointment = appointment;
        sortIndex = FeedCardType.SORT_ORDER_APPOINTMENT_REMINDER;
    }

    /**
     * Inflates the card and fills it from the appointment. Any exception is logged, and the partly
     * built view, or null if inflation itself failed, is returned.
     */
    @Override
    public View createLayout(Context context, ViewGroup container, ImageLoader imageLoader) {
        ViewGroup layoutView = null;
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            // attachToRoot is false, so the caller decides where the view is added, while the
            // container still supplies layout params.
            layoutView = (ViewGroup)inflater.inflate(R.layout.feed_appointment_reminder, container, false);

            TextView title = (TextView) layoutView.findViewById(R.id.feed_appointment_reminder_title);
            title.setText(appointment.getTitle());

            ImageView doctorImg = (ImageView)layoutView.findViewById(R.id.feed_appointment_reminder_dr_img);
            TextView doctorNameTv = (TextView)layoutView.findViewById(R.id.feed_appointment_reminder_dr_name);
            // Without a doctor, the avatar falls back to the "no_doctor" image name and the name
            // view is hidden.
            if (appointment.getDoctor() != null) {
                doctorNameTv.setText(appointment.getDoctor().getName());
                doctorImg.setImageDrawable(UIHelper.getAvatarDrawable(appointment.getDoctor().getImageName(),context));
            }else{
                doctorImg.setImageDrawable(UIHelper.getAvatarDrawable("no_doctor",context));
                doctorNameTv.setVisibility(View.GONE);
            }

            TextView notes = (TextView) layoutView.findViewById(R.id.feed_appointment_reminder_notes);
            // Null or empty notes hide the notes view instead of leaving a blank line.
            if (appointment.getNotes() != null && !appointment.getNotes().isEmpty()){
                notes.setText(appointment.getNotes());
            }else{
                notes.setVisibility(View.GONE);
            }
            // The date uses the device locale's medium date style. The time line uses the format
            // built by UIHelper.createTimeFormat, and both read the same appointment Date.
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
            TextView date = (TextView) layoutView.findViewById(R.id.feed_appointment_reminder_date);
            date.setText(df.format(appointment.getDate().getTime()));

            SimpleDateFormat sdf = UIHelper.createTimeFormat(context, null);
            TextView time = (TextView) layoutView.findViewById(R.id.feed_appointment_reminder_hour);
            time.setText(sdf.format(appointment.getDate().getTime()));

            Button sendReport = (Button)layoutView.findViewById(R.id.feed_appointment_reminder_btn_send);
            sendReport.setMaxLines(2);
            sendReport.setText(R.string.appointment_reminder_send_report_button);
            // Logs the analytics event, opens the report screen for this appointment's doctor,
            // then dismisses the card.
            sendReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.sendGA("App usage", "Status report",
                            "open report (from appointment reminder)");
                    onSendReportClick(v.getContext());
                    dismissCard();
                }
            });

            Button dismiss = (Button)layoutView.findViewById(R.id.feed_appointment_reminder_btn_dismiss);
            dismiss.setText(R.string.button_dismiss_card);

            dismiss.setMaxLines(2);
            dismiss.setMinimumWidth(250);

            // Deletes the stored row matching this card's unique id before dismissing, so the
            // dismissal also reaches the database.
            dismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsHelper.sendGA("App usage", "Appointment", "dismiss");
                    DatabaseManager.getInstance().deleteFeedDbItem(toDbItem());
                    dismissCard();
                }
            });


        }
        catch (Exception e) {
            Mlog.e(tag, "error creating layout", e);
        }

        return layoutView;
    }

    /**
     * The doctor extra is null when the appointment has no doctor. The "sentFrom" extra labels the
     * entry point for SendReportActivity.
     */
    final void onSendReportClick(Context context){
        new AloomaWrapper().trackEvent("open send report screen","appointment reminder");
        Intent intent = new Intent(context, SendReportActivity.class);
        intent.putExtra("doctor", appointment.getDoctor());
        intent.putExtra("sentFrom", "appointment reminder");
        context.startActivity(intent);
    }

    @Override
    public boolean isUnread() {
        return isUnread;
    }

    @Override
    public void setUnread(boolean unread) {
        this.isUnread = unread;
    }

    /**
     * Ignored, because the id is always derived from the appointment.
     */
    @Override
    public void setUniqueId(String id) {

    }

    /**
     * For example, appointment id 42 gives "appointment: 42".
     */
    @Override
    public String getUniqueId() {
        return "appointment" + ": " + appointment.getId();
    }

    @Override
    public int getSortIndex() {
        return sortIndex;
    }

    @Override
    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    @Override
    public FeedCardType getType() {
        return FeedCardType.LOCAL_APPOINTMENT_REMINDER;
    }

    /**
     * The JSON holds only appointmentId, plus the unique id, type, unread flag and sort order set
     * on the row. On any exception the error is logged and null is returned.
     */
    @Override
    public FeedDbItem toDbItem() {
        FeedDbItem res = null;
        try {
            JSONObject json = new JSONObject();
            json.put("appointmentId", appointment.getId());
            res = new FeedDbItem(getUniqueId(), getType(), isUnread());
            res.setSortOrder(getSortIndex());
            res.setJsonData(json.toString());
        } catch (Exception e) {
            Mlog.e(tag, "toDbItem", e);
        }

        return res;
    }

    /**
     * Example: {"appointmentId":"42"} looks up appointment 42 and returns a new card for it. A
     * missing appointment or malformed JSON is logged and gives null.
     */
    @Override
    public FeedCard createFromJson(String jsonData) {

        FeedCard res = null;

        try {
            JSONObject json = new JSONObject(jsonData);
            String appintmentId = json.getString("appointmentId");
            Appointment appointment = DatabaseManager.getInstance().getAppointmentById(appintmentId);
            if (appointment != null)
                res = new AppointmentReminderFeedCard(appointment);
            else
                Mlog.e(tag, "Didn't find appointment: " + appintmentId);
        } catch (Exception e) {
            Mlog.e(tag, "createFromJson", e);
        }
        return res;
    }
}
