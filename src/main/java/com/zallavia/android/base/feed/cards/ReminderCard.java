/*
 * Shows a reminder for one schedule item, loaded by ID, and lets the user snooze, take or skip it.
 * Nothing is persisted: the ID, type and sort order are derived or fixed, the setters do nothing
 * and the serialisation methods return null. createLayout fills the name, pill image, time,
 * instructions and person, then setupButtons wires each button to an action method followed by
 * dismissCard. Each action method records the same event name with two analytics wrappers, tracks
 * a "pill action" with a third, and then starts AlarmService with the item ID and an action
 * string.
 */
package com.zallavia.android.base.feed.cards;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.zxing.client.android.AlarmService;
import com.zallavia.android.base.client.fragments.TakeDialogFragment;
import com.zallavia.android.base.client.views.PillView;
import com.zallavia.android.base.dataobjects.FeedDbItem;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.FacebookWrapper;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.LiftOffWrapper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.helpers.UninstallIoWrapper;
import com.zallavia.android.pain.R;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReminderCard extends LocalFeedCard {

	public static final String tag = "feed.local.reminder";
	
	/**
	 * Loaded in the constructor; stays null if loading throws SQLException.
	 */
	private ScheduleItem item;
	
	@Override
	public String getUniqueId() {
		// For example, item 42 gives "reminder 42".
		return "reminder " + item.getId();
	}

	@Override
	public int getSortIndex() {
		return FeedCardType.SORT_ORDER_REMINDER;
	}

	@Override
	public FeedCardType getType() {
		return FeedCardType.LOCAL_REMINDER;
	}

	@Override
	public boolean isUnread() {
		return false;
	}

	@Override
	public void setUnread(boolean unread) {}

	@Override
	public void setUniqueId(String uniqueId) {}

	@Override
	public void setSortIndex(int sortIndex) {}

	@Deprecated
	@Override
	public FeedCard createFromJson(String jsonString) {
		return null;
	}

	@Deprecated
	@Override
	public FeedDbItem toDbItem() {
		return null;
	}

	@Override
	public View createLayout(Context ctx, ViewGroup container, ImageLoader mImageLoader) {
		ViewGroup root = null;
		try {
			root = (ViewGroup)LayoutInflater.from(ctx).inflate(R.layout.feed_reminderl, container, false);
			
			TextView textView = (TextView)root.findViewById(R.id.feed_reminder_medname);
			textView.setText(TakeDialogFragment.createMedicineName(item, ctx));
			
			ViewGroup pillImage = (ViewGroup)root.findViewById(R.id.feed_reminder_pillimage);
			// Clears the container so it holds only the new PillView, whatever children the layout
			// defined there.
			pillImage.removeAllViews();
			pillImage.addView(new PillView(item, ctx));
			
			StringBuilder toShow = new StringBuilder();
			TextView details = (TextView)root.findViewById(R.id.feed_reminder_time);
			// True when the actual and original times fall on the same calendar day.
			boolean isSameDate = GeneralHelper.isSameDay(item.getActualDateTime(), item.getOriginalDateTime());
			// An empty extra pattern is passed only when the actual time is today and on the same
			// day as the original; otherwise ", dd-MMM" is passed. For example, a dose due at
			// 23:30 yesterday and snoozed to 00:10 today gets ", dd-MMM" because the two days
			// differ.
			SimpleDateFormat dtfm = UIHelper.createTimeFormat(ctx, (GeneralHelper.isSameDay(new Date(), item.getActualDateTime()) && isSameDate) ? "" : ", dd-MMM");
			toShow.append(dtfm.format(item.getActualDateTime()));
			
			// Each non-empty extra goes on its own line in this order: food instructions, free
			// instructions, notes. Empty extras add no blank line.
			String str = StringHelper.instructions2String(item.getGroup().getFoodInstructions(), ctx);
			if(!TextUtils.isEmpty(str))
				toShow.append('\n').append(str);
			if(!TextUtils.isEmpty(item.getGroup().getFreeInstructions())) 
				toShow.append('\n').append(item.getGroup().getFreeInstructions());
			if(!TextUtils.isEmpty(item.getNotes()))
				toShow.append('\n').append(item.getNotes());
			details.setText(toShow.toString());
			
			// Check for user details
			TextView userName = (TextView)root.findViewById(R.id.feed_reminder_personname);
			ImageView userImage = (ImageView)root.findViewById(R.id.feed_reminder_avatar);
			User user = item.getGroup().getUser();
			// The name and avatar appear only for a non-default user; for the default user both
			// views are hidden.
			if(!user.isDefaultUser()) {
				userName.setText(user.getName());
				userImage.setImageDrawable(UIHelper.getAvatar(user, ctx));
			}
			else {
				userName.setVisibility(View.GONE);
				userImage.setVisibility(View.GONE);
			}
			// Buttons are wired last. If anything above throws, the catch logs it and the root is
			// returned without listeners.
			setupButtons(root);
		}
		catch(Exception e) {
			Mlog.e(tag, "error creating layout", e);
		}
		return root;
	}
	
	private void setupButtons(ViewGroup layout) {
		//
		// setup the snooze button
		//
		Button btnSnooze = (Button) layout.findViewById(R.id.feed_reminder_btn_snooze);
		btnSnooze.setText(capitalizeFirstLetter(R.string.button_snooze, layout.getContext()));
		btnSnooze.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The action starts the service first, then the card is dismissed.
				onSnoozeClick(v.getContext()); 
				dismissCard();
			}
		});

		//
		// setup the take button
		//
		Button btnTake = (Button) layout.findViewById(R.id.feed_reminder_btn_take);
		btnTake.setText(capitalizeFirstLetter(R.string.button_takepill, layout.getContext()));
		btnTake.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onTakeClick(v.getContext()); 
				dismissCard();
			}
		});

		//
		// setup the skip button
		//
		Button btnCancel = (Button) layout.findViewById(R.id.feed_reminder_btn_skip);
		btnCancel.setText(capitalizeFirstLetter(R.string.button_skip, layout.getContext()));
		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onSkipClick(v.getContext()); 
				dismissCard();
			}
		});
	}

	final void onSkipClick(Context ctx) {
        new LiftOffWrapper(ctx).recordEvent("medaction-skip");
		new FacebookWrapper(ctx).logEvent("medaction-skip");
		UninstallIoWrapper uninstallIo = new UninstallIoWrapper(ctx);
		uninstallIo.addProperty("action type", "skip");
		uninstallIo.addProperty("user days in app", String.valueOf(GeneralHelper.getTimeFromFirstLaunchInDays(ctx)));
		uninstallIo.trackEvent("pill action");
        Intent intent = new Intent(ctx, AlarmService.class);
        intent.putExtra("handledAlarmId", item.getId());
 	   	// A skip is sent to the service as the "dismiss" action.
 	   	intent.setAction("dismiss");
 	   	ctx.startService(intent);
	}

	final void onSnoozeClick(Context ctx) {

        new LiftOffWrapper(ctx).recordEvent("medaction-snooze");
		new FacebookWrapper(ctx).logEvent("medaction-snooze");
		UninstallIoWrapper uninstallIo = new UninstallIoWrapper(ctx);
		uninstallIo.addProperty("action type", "snooze");
		uninstallIo.addProperty("user days in app", String.valueOf(GeneralHelper.getTimeFromFirstLaunchInDays(ctx)));
		uninstallIo.trackEvent("pill action");

		// The snooze length comes from the user's preference and is sent with the intent in
		// minutes.
		int snoozeTimeMin =  Config.loadSnoozeTimerMinutesPref(ctx);
		Intent intent = new Intent(ctx, AlarmService.class);
    	intent.putExtra("handledAlarmId", item.getId());
        intent.putExtra("alarm_snooze_min", snoozeTimeMin);
    	intent.setAction("snooze");

        ctx.startService(intent);
	}

	final void onTakeClick(Context ctx) {
        new LiftOffWrapper(ctx).recordEvent("medaction-take");
		new FacebookWrapper(ctx).logEvent("medaction-take");
		UninstallIoWrapper uninstallIo = new UninstallIoWrapper(ctx);
		uninstallIo.addProperty("action type", "take");
		uninstallIo.addProperty("user days in app", String.valueOf(GeneralHelper.getTimeFromFirstLaunchInDays(ctx)));
		uninstallIo.trackEvent("pill action");
		
        Intent intent = new Intent(ctx, AlarmService.class);
        intent.putExtra("handledAlarmId", item.getId());
 	   	intent.setAction("take");
 	   	// Overwrites the item's actual time with the current time before sending, so the in-memory
 	   	// item and the service receive the same timestamp, passed in milliseconds.
 	   	item.setActualDateTime(new Date()); // take time is now
 	   	intent.putExtra("take_time_ms", item.getActualDateTime().getTime());
 	    ctx.startService(intent);
	}
	
	private String capitalizeFirstLetter(int id, Context ctx) {
		String text = ctx.getString(id);
		
        StringBuilder res = new StringBuilder();

        if (!TextUtils.isEmpty(text))
        {
            // For example, "SNOOZE" becomes "snooze" and then "Snooze". A null or empty string
            // returns "", which avoids calling setCharAt on an empty builder.
            res.append(text.toLowerCase());
            res.setCharAt(0, Character.toUpperCase(res.charAt(0)));
        }

        return res.toString();
    }

	public ScheduleItem getItem() {
		return item;
	}

	// c'tor
	public ReminderCard(int itemId) {
		super();
		try {
			// The item is read from the database as the card is constructed. A failure is only
			// logged.
			item = DatabaseManager.getInstance().getScheduleDataById(itemId);
		} catch (SQLException e) {
			Mlog.e(tag, "error loading item", e);
		}
	}
}
