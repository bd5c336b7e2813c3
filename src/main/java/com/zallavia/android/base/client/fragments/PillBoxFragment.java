/*
 * Shows one day of a user's scheduled medication items as a four-quarter pill box, one page of a
 * day pager. The host activity, bound in onAttach, supplies the user and the page day;
 * onCreateView wires the four quarter views back to this fragment. onStart opens or closes
 * quarters by comparing the page day with today and, if the host allows, calls reloadData.
 * reloadData loads items through loadAllItems, sorts them with PillComparator, places each with
 * quarterByTime and shows a treatment or appointment badge. Pill clicks go to the host; a click
 * requested from the widget is stored and replayed on onResume.
 */
package com.zallavia.android.base.client.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.widget.CalendarView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.zallavia.android.base.activities.ApiAppointmentsActivity;
import com.zallavia.android.base.client.views.PillBoxQuarter;
import com.zallavia.android.base.client.views.PillBoxQuarter.QUARTER;
import com.zallavia.android.base.client.views.PillView;
import com.zallavia.android.base.client.views.PillView.PillInteractionListener;
import com.zallavia.android.base.dataobjects.ApiAppointment;
import com.zallavia.android.base.dataobjects.Protocol;
import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.dataobjects.User;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.GeneralHelper;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.pain.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PillBoxFragment extends Fragment implements PillInteractionListener {

    public static final String tag = "main.fragment";

    /**
     * The four parts of the day, set in onCreateView: top right holds morningStartHour to noon,
     * bottom right noon to 18:00, bottom left 18:00 to midnight, and top left the hours before
     * morningStartHour.
     */
    private PillBoxQuarter quarterTopLeft;
    private PillBoxQuarter quarterTopRight;
    private PillBoxQuarter quarterBotLeft;
    private PillBoxQuarter quarterBotRight;
    
    /**
     * Host activity, set in onAttach and cleared in onDetach; onStart, reloadData and the pill
     * callbacks all dereference it, so they must run while the fragment is attached.
     */
    private OnFragmentInteractionListener callback;
    
    /**
     * Position of this page in the day pager, read from the arguments in onCreate; the host maps
     * it to the page day and showMonthCalendar offsets it by whole days.
     */
    private int pagerIndex = Integer.MIN_VALUE;
    private static final String ARG_PAGER_INDEX = "pager_index";

    /**
     * Item and group ids of a pill to click on the next resume, set by scheduleClickOnPill; -1
     * means nothing is pending.
     */
    private int scheduledClickItemId = -1;
    private int scheduledClickGroupId = -1;

    private User user;
    /**
     * Page day as given by the host in onStart; when the page is today, its hour also picks which
     * quarter is opened.
     */
    private Calendar mDate;
    /**
     * Items of the current day window in PillComparator order; null until reloadData first runs.
     */
    private List<ScheduleItem> itemsList;

    /**
     * Hour at which a page's day begins, from preferences; hours before it fall into the top-left
     * quarter and belong to the previous day's page.
     */
    private int morningStartHour;
    /**
     * Root view from onCreateView; it is package-visible so AppointmentClickListener can use its
     * context, and showMonthCalendar treats its parent as the ViewPager.
     */
    ViewGroup layout;
    /**
     * True once this page's items have been loaded into its quarters.
     */
    private boolean restored;

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     * 
     * @param pagerIndex Parameter 1.
     * @return A new instance of fragment PillBoxFragment.
     */
    public static PillBoxFragment newInstance(int pagerIndex) {
        // The index travels in the arguments bundle, so it is read again when the system recreates
        // the fragment.
        PillBoxFragment fragment = new PillBoxFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGER_INDEX, pagerIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pagerIndex = getArguments().getInt(ARG_PAGER_INDEX);
        
        morningStartHour = Config.loadMorningStartHourPref(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        layout = (ViewGroup) inflater.inflate(R.layout.fragment_pill_box, container, false);
        
        quarterTopLeft = (PillBoxQuarter) layout.findViewById(R.id.pill_box_container_top_left);
        // Each quarter reports pill clicks and overflow-group clicks back through onPillClicked
        // and onOverflowGroupClicked.
        quarterTopLeft.setPillCallback(this);
        
        quarterTopRight = (PillBoxQuarter) layout.findViewById(R.id.pill_box_container_top_right);
        quarterTopRight.setPillCallback(this);
    
        quarterBotLeft = (PillBoxQuarter) layout.findViewById(R.id.pill_box_container_bot_left);
        quarterBotLeft.setPillCallback(this);
    
        quarterBotRight = (PillBoxQuarter) layout.findViewById(R.id.pill_box_container_bot_right);
        quarterBotRight.setPillCallback(this);
        
        return layout;
    }
    

    @Override
    public void onStart() {
        super.onStart();
        
        // User and page day are read again on every start, so changes the host made while this
        // page was stopped are picked up.
        this.user = callback.getCurrentUser();
        this.mDate = callback.getCurrentTime(pagerIndex);
        
        // Example with morningStartHour 5: at 02:30 now is moved back one day, so the previous
        // day's page still counts as today.
        Calendar now = Calendar.getInstance();
        
        if((now.get(Calendar.HOUR_OF_DAY) >= 0) && (now.get(Calendar.HOUR_OF_DAY) < morningStartHour)) {
            // If we're between midnight to the day-start-hour => we're still in "yesterday" - adjust 'now' accordingly
            now.add(Calendar.DATE, -1);
        }
        
        // Today closes every quarter and then opens only the one holding the page time's hour; a
        // later day keeps all four closed and an earlier day opens all four.
        if (GeneralHelper.isSameDay(this.mDate.getTime(), now.getTime())) {
            Date itemDate = new Date(mDate.getTimeInMillis());
            itemDate.setMinutes(0);
            itemDate.setSeconds(0);
            
            PillBoxQuarter itemQuarter = quarterByTime(itemDate);

            quarterTopLeft.setQuarterClosed();
            quarterTopRight.setQuarterClosed();
            quarterBotLeft.setQuarterClosed();
            quarterBotRight.setQuarterClosed();
            
            itemQuarter.setQuarterOpened();
        } else if (mDate.getTime().after(now.getTime())){
            quarterTopLeft.setQuarterClosed();
            quarterTopRight.setQuarterClosed();
            quarterBotLeft.setQuarterClosed();
            quarterBotRight.setQuarterClosed();
        } else if (mDate.getTime().before(now.getTime())) {
            quarterTopLeft.setQuarterOpened();
            quarterTopRight.setQuarterOpened();
            quarterBotLeft.setQuarterOpened();
            quarterBotRight.setQuarterOpened();
        }

        // When the host declines, the quarters keep their current items until reloadData or
        // restoreInstanceState(true) runs.
        if (callback.doLoadData()){
        	reloadData();
        }
    }
    
	/**
	 * Rebuilds the page: it clears all four quarters, loads items from morningStartHour of the
	 * page day to one minute before that hour on the next day, sorts them, places each, shows at
	 * most one badge and marks the page restored.
	 */
	public void reloadData() {
        quarterTopLeft.clearItems();
        quarterTopRight.clearItems();
        quarterBotLeft.clearItems();
        quarterBotRight.clearItems();

        Calendar startDate = calculateStartDate();
        Calendar endDate = calculateEndDate();

        // The user is fetched again because loadAllItems keeps only items whose group user has
        // this user's email.
        user = callback.getCurrentUser();
        itemsList = loadAllItems(startDate.getTime(), endDate.getTime());
        if (itemsList != null) {
        	// Sorting first means each quarter receives its items in PillComparator order: missed
        	// first, then those within an hour of now, then by time.
        	Collections.sort(itemsList, new PillComparator());
        }
        
        for (ScheduleItem item : itemsList) {
            // Placement uses getOriginalDateTime, while PillComparator orders items by
            // getActualDateTime.
            PillBoxQuarter quarter = quarterByTime(item.getOriginalDateTime());
            quarter.addMedicineItem(item);
        }
        
        // Badges show only for the default user on a platform other than User.PLATFORM_ZALLAVIA;
        // on the rheumatology platform a protocol whose treatment starts on the page day takes the
        // badge, otherwise the day's appointments do.
        if (user.isDefaultUser() && user.getPlatformId() != User.PLATFORM_ZALLAVIA) {
            boolean hasTreatmentContent = false;
            if (User.PLATFORM_RHEUMATOLOGY == user.getPlatformId()) {
                List<Protocol> results = DatabaseManager.getInstance().getProtocolsWithTreamentStartForDate(mDate.getTime());
                if (!results.isEmpty()) {
                    hasTreatmentContent = true;
                    // Only the first protocol returned is linked from the badge.
                    showTreatmentStartBadge(results.get(0));
                }
            }
            
            if (!hasTreatmentContent) {
                // show appointment badge:
                List<ApiAppointment> results = DatabaseManager.getInstance().getAllApiAppointmentsForDay(mDate.getTime());
                this.showAppointmentsBadge(results);
            }
        }
        restored = true;
	}

    public boolean isRestored() {
        return restored;
    }

    /**
     * Loads the page's items when asked to and its view and day are already set up; otherwise
     * onStart loads them.
     */
    public void restoreInstanceState(boolean loadData) {
        // reloadData needs all three: layout for the quarters and badge, mDate for the window, and
        // callback for the user; before onStart has run, mDate is still unset.
        if (loadData && layout != null && mDate != null && callback != null) {
            reloadData();
        }
    }

    public boolean hasPillsViews() {
        return !getPillsViews().isEmpty();
    }

    /**
     * Shows this page's month under the anchor; picking a day moves the day pager to that day.
     */
    public void showMonthCalendar(View anchor) {
        // Cloned so the listener measures against this page's day even if a later onStart replaces
        // mDate.
        final Calendar pageDay = (Calendar) mDate.clone();
        CalendarView calendarView = new CalendarView(anchor.getContext());
        calendarView.setDate(pageDay.getTimeInMillis());
        // Focusable, so the calendar receives touches; both sizes are given in dp and converted by
        // UIHelper.getDP.
        final PopupWindow popup = new PopupWindow(calendarView, UIHelper.getDP(anchor.getContext(), 300), UIHelper.getDP(anchor.getContext(), 320), true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                // Keeps the page day's time of day, so the difference is close to a whole number
                // of days.
                Calendar picked = (Calendar) pageDay.clone();
                picked.set(year, month, dayOfMonth);
                // Rounding absorbs a 23- or 25-hour day across a daylight-saving change; picking
                // three days later gives 259200000 / 86400000 = 3, and the pager moves to
                // pagerIndex + 3.
                int days = Math.round((picked.getTimeInMillis() - pageDay.getTimeInMillis()) / 86400000f);
                ((ViewPager) layout.getParent()).setCurrentItem(pagerIndex + days);
                popup.dismiss();
            }
        });
        popup.showAsDropDown(anchor);
    }

    /**
     * @return Calendar
     */
    public Calendar calculateEndDate() {
        Calendar startDate = calculateStartDate();
        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(startDate.getTimeInMillis());
        // Adding one day and then removing one minute ends the window just before the next page's
        // start; with morningStartHour 5 it ends at 04:59:00 on the following day.
        endDate.add(Calendar.DATE, 1);
        endDate.add(Calendar.MINUTE, -1);
    	
		return endDate;
	}

	/**
     * @return Calendar
     */
    public Calendar calculateStartDate() {
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(mDate.getTimeInMillis());
        // Only hour, minute and second are reset, and milliseconds keep mDate's value; with
        // morningStartHour 5 the start is 05:00:00 of the page day.
        startDate.set(Calendar.HOUR_OF_DAY, morningStartHour);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
		return startDate;
	}
	
    private void showTreatmentStartBadge(Protocol protocol) {
        // Reuses or creates the badge, replaces its text and click target, and makes it visible.
        TextView resultBadge = getBadgeView();
        resultBadge.setText(getString(R.string.protocol_treatment_starts_today));
        resultBadge.setOnClickListener(new TreatmentStartClickListener(this, protocol));
        
        resultBadge.setVisibility(View.VISIBLE);
    }

    private void showAppointmentsBadge(List<ApiAppointment> results) {
        TextView resultBadge = getBadgeView();
        // One appointment shows its time in the appointments screen's format, and two or more show
        // a count label; either way a click opens the first. With none, the badge view is removed,
        // and getBadgeView adds a fresh one on a later call.
        if (!results.isEmpty()) {
            
            ApiAppointment firstApt = results.get(0);
            
            if (results.size() == 1) {
                resultBadge.setText(ApiAppointmentsActivity.generateTimeFormat(layout.getContext()).format(firstApt.getDate()));
            } else {
                resultBadge.setText(getString(R.string.label_appointments_badge, String.valueOf(results.size())));
            }
            
            resultBadge.setOnClickListener(new AppointmentClickListener(this, firstApt));
        } else {
            // no appointments: remove the badge from the layout
            layout.removeView(resultBadge);
        }
    }
    
    private TextView getBadgeView() {
        // Looks the badge up by id; if it is absent, inflates one and adds it below the pill box
        // content in portrait or to its right in landscape.
        TextView resultBadge = (TextView) layout.findViewById(R.id.pillbox_fragment_appointment_badge);
        if (resultBadge == null) {
            LayoutInflater inflater = LayoutInflater.from(layout.getContext());
            // Inflated with no parent because its placement comes from the RelativeLayout params
            // passed to addView.
            resultBadge = (TextView) inflater.inflate(R.layout.appointment_badge, null);
            LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            
            if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) {
                layoutParams.addRule(RelativeLayout.BELOW, R.id.pill_box_content);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            } else {
                layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.pill_box_content);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            }
        
            layout.addView(resultBadge, layoutParams);
        }
        return resultBadge;
    }

    @Override
    public void onPillClicked(PillView item, boolean dragAndDrop) {
        // The host receives a text label, drag&drop or click, instead of the boolean.
        String clickType = dragAndDrop ? "drag&drop" : "click";
        callback.onPillClicked(item.getItem(), clickType);
    }
    
    @Override
    public void onOverflowGroupClicked(PillBoxQuarter pillBoxQuarter) {
        callback.onPartDayClick(pillBoxQuarter.getOverflowGroupLayout());
    }

	@Override
    public void onResume() {
    	super.onResume();
        
        // Check if there's a pill that we need to artificially click on (in the case that the user interacted
        // with us from the application-widget).
    	simulateItemClick();
    }
    
    @Override
	public void onPause() {
		super.onPause();
	}

    /**
     * Matches both ids against the loaded items; resetting them on a match makes the click fire
     * once, while an unmatched request stays pending for a later resume.
     */
    private void simulateItemClick() {
    	ScheduleItem requested = null;
    	
    	if (itemsList != null) {
    		for (ScheduleItem item : itemsList) {
        		if (item.getId() == scheduledClickItemId && item.getGroup().getId() == scheduledClickGroupId) {
        			requested = item;
            		scheduledClickItemId = -1;
            		scheduledClickGroupId = -1;
        			break;
        		}
        	}
    	}        	
    	
            if (requested != null) {
                callback.onPillClicked(requested, "widget click");
            }
    }
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        try {
        	// The host must implement the listener; the rethrown exception names the offending
        	// activity.
        	callback = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
	public void onDetach() {
		super.onDetach();
		// After this, code that uses the host must not run; restoreInstanceState checks for the
		// null.
		callback = null;
	}

    /**
     * Loads a day window's items from the database, keeps the current user's items, and marks
     * overdue pending items as missed along the way.
     */
    public List<ScheduleItem> loadAllItems(Date startDate, Date endDate) {
        List<ScheduleItem> list = new ArrayList<ScheduleItem>();
        
        Calendar newCal = Calendar.getInstance();
        newCal.setTime(startDate);
        newCal.add(Calendar.SECOND, -1);
        
        List<ScheduleItem> orign = DatabaseManager.getInstance().getAllScheduleByOriginalDate(newCal.getTime(), endDate);
        if (orign != null) {
        	ScheduleItem requested = null;
            for (ScheduleItem origItem : orign) {
            	// Items with status deleted are neither returned nor checked for being missed.
            	if (origItem.getStatus().equals("deleted")) continue;
            	
                try {
                    // On a database error, the row from the range query is used as it is.
                    requested = DatabaseManager.getInstance().getScheduleData(origItem);
                } catch (SQLException e) {
                    Mlog.e("main.fragment", "loadAllItems: error getting DB information for item: " + origItem.getId(), e);
                    requested = origItem;
                }
                // An item is kept only if its group's user has the same email as the current user;
                // a null user or email on either side excludes it.
                if ((requested.getGroup().getUser() != null) && (user.getEmail() != null) && (user.getEmail().equals(requested.getGroup().getUser().getEmail()))) {
                	// group is not deleted
                    if (!requested.getGroup().isDeleted()) {
                    	list.add(requested);
                	}
                    // group is deleted
                    else if (requested.getGroup().getLastInternalScheduleBeforeDelete() != null) {
                		// For a deleted group, items up to the last one before deletion are kept:
                		// by actual time when that item loads, otherwise by id, so a last id of 40
                		// keeps ids up to 40.
                		ScheduleItem lastItem = null;
                		try {
							lastItem = DatabaseManager.getInstance().getScheduleDataById(requested.getGroup().getLastInternalScheduleBeforeDelete().getId());
						} catch (SQLException e) {
                    		Mlog.e("main.fragment", "loadAllItems: error loading last item");
						}
                    	Mlog.d("main.fragment", "    item=" + requested.getId() + " last="+ requested.getGroup().getLastInternalScheduleBeforeDelete().getId());
                		if ( lastItem!= null ){
                			// show the item if it is not later than the last item before deletion
                    		if (requested.getActualDateTime().compareTo(lastItem.getActualDateTime()) <= 0 ){
                        		list.add(requested);
                    		}
                    		// last item could not be loaded, compare IDs
                		}else if(requested.getId() <= requested.getGroup().getLastInternalScheduleBeforeDelete().getId()) {
                			list.add(requested);
                		}
                    }
            	}
                // The missed check runs on every non-deleted item from the query, including ones
                // filtered out above. The grace is snooze minutes times max snoozes: 5 and 3 give
                // 15, so a pending item due at 08:00 turns missed after 08:15, unless it is due at
                // or before its group's creation.
                Calendar actualTime = Calendar.getInstance();
                actualTime.setTime(requested.getActualDateTime());
                actualTime.add(Calendar.MINUTE, Config.loadSnoozeTimerMinutesPref(getActivity()) * Config.loadMaxSnoozePref(getActivity()));
            	if(requested.getStatus().equals("pending") && new Date().after(actualTime.getTime()) && requested.getActualDateTime().after(requested.getGroup().getCreated())){
            		requested.setStatus("missed");
                    // Written back, so the missed status persists beyond this list.
                    DatabaseManager.getInstance().updateSchedule(requested);
            	}
            }
        }
        return list;
    }
    
    public List<ScheduleItem> getItems() {
        return itemsList;
    }

    public List<ScheduleItem> getItemsByQuarter(QUARTER qurter) {
    	// Selects loaded items by original time for one quarter without touching the quarter
    	// views; itemsList must already have been loaded by reloadData.
    	List<ScheduleItem> quarterItems = new ArrayList<ScheduleItem>();
    	
		Calendar time = Calendar.getInstance();
		
		// The page time is truncated to its hour, and each case below then sets the hours of start
		// and end.
		time.setTime(mDate.getTime());
		time.set(Calendar.MINUTE, 0);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);

		Calendar start = Calendar.getInstance();
		start.setTime(time.getTime());
		
		Calendar end = Calendar.getInstance();
        end.setTime(start.getTime());

		switch (qurter) {
		case TOP_RIGHT:
			start.set(Calendar.HOUR_OF_DAY, morningStartHour);
			end.set(Calendar.HOUR_OF_DAY, 12);
			break;
		// TOP_LEFT covers the next calendar day's hours before morningStartHour, the tail of this
		// page's window.
		case TOP_LEFT:
			start.set(Calendar.HOUR_OF_DAY, 0);
			start.add(Calendar.DATE, 1);
			end.setTime(start.getTime());
			end.set(Calendar.HOUR_OF_DAY, morningStartHour);
			break;
		case BOTTOM_RIGHT:
			start.set(Calendar.HOUR_OF_DAY, 12);
			end.set(Calendar.HOUR_OF_DAY, 18);
			break;
		case BOTTOM_LEFT:
			// BOTTOM_LEFT ends at the midnight that starts the next day.
			start.set(Calendar.HOUR_OF_DAY, 18);
			end.set(Calendar.HOUR_OF_DAY, 0);
			end.add(Calendar.DATE, 1);
			break;

		// For any other value start equals end, so no item matches.
		default:
			break;
		}
		
		// Both bounds move back one second and the test below is strict, so BOTTOM_RIGHT admits
		// 12:00:00 through 17:59:58, and items at 17:59:59 or 18:00 are left out.
		end.add(Calendar.SECOND, -1);
		start.add(Calendar.SECOND, -1);
		
		Mlog.i("main.fragment", "frag quarter items " + qurter);
		Mlog.i("main.fragment", "     start " + start.getTime().toString());
		Mlog.i("main.fragment", "     end   " + end.getTime().toString());
		

		for (ScheduleItem scheduleItem : itemsList) {
			Date scheduleTime = scheduleItem.getOriginalDateTime();
			if (scheduleTime.after(start.getTime()) && scheduleTime.before(end.getTime())){
				quarterItems.add(scheduleItem);
				Mlog.d("main.fragment", "  item  " + scheduleTime.toString());
			}
			
		}
		
        return quarterItems;
    }

    /**
     * Only the hour is read, and every hour from 0 to 23 lands in exactly one quarter; with
     * morningStartHour 5, 03:00 goes top left and 05:00 top right.
     */
    private PillBoxQuarter quarterByTime(Date date) {
        PillBoxQuarter quarter = null;
        
        if (date.getHours() < morningStartHour) {
            quarter = quarterTopLeft;
        } else if (date.getHours() >= morningStartHour && date.getHours() < 12) {
            quarter = quarterTopRight;
        } else if (date.getHours() >= 12 && date.getHours() < 18) {
            quarter = quarterBotRight;
        } else if (date.getHours() >= 18) {
            quarter = quarterBotLeft;
        }
        
        return quarter;
    }

	public Calendar getDate() {
		return this.mDate;
	}
	
	public void scheduleClickOnPill(int groupId, int itemId) {
		// The request waits for simulateItemClick on the next onResume; note that the parameter
		// order is group, then item.
		this.scheduledClickItemId = itemId;
		this.scheduledClickGroupId = groupId;
	}

    public List<QuarterPills> getPillsViews() {
        // Collects the pill views of non-empty quarters in the order top left, top right, bottom
        // left, bottom right; quarters not yet created are skipped, so the list is empty before
        // onCreateView.
        List<QuarterPills> results = new ArrayList<QuarterPills>();
        
        if (quarterTopLeft != null && !quarterTopLeft.getPillsViews().isEmpty()) {
            QuarterPills qp = new QuarterPills();
            qp.quarter = quarterTopLeft;
            qp.pillViews.addAll(quarterTopLeft.getPillsViews());
            results.add(qp);
        }
        if (quarterTopRight != null && !quarterTopRight.getPillsViews().isEmpty()) {
            QuarterPills qp = new QuarterPills();
            qp.quarter = quarterTopRight;
            qp.pillViews.addAll(quarterTopRight.getPillsViews());
            results.add(qp);
            
        }
        if (quarterBotLeft != null && !quarterBotLeft.getPillsViews().isEmpty()) {
            QuarterPills qp = new QuarterPills();
            qp.quarter = quarterBotLeft;
            qp.pillViews.addAll(quarterBotLeft.getPillsViews());
            results.add(qp);
        }
        if (quarterBotRight != null && !quarterBotRight.getPillsViews().isEmpty()) {
            QuarterPills qp = new QuarterPills();
            qp.quarter = quarterBotRight;
            qp.pillViews.addAll(quarterBotRight.getPillsViews());
            results.add(qp);
        }
        
        return results;
    }

    /**
     * The drag shadow is the size of the view, with the touch point at its horizontal centre and
     * 1.2 times its height: a 100 by 80 view gives (50, 96), below the shadow, so the shadow sits
     * above the finger.
     */
    @SuppressLint("NewApi")
    public static class EnlargedViewShadow extends View.DragShadowBuilder {

    	public EnlargedViewShadow(View v) {
    		super(v);
    	}

    	@Override
    	public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
    		float scale = 1.0f;

    		shadowSize.set((int) (scale * getView().getWidth()), (int) (scale * getView().getHeight()));
    		shadowTouchPoint.set(shadowSize.x / 2 , (int) (1.2f*shadowSize.y));
    	}
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
    	void onPillClicked(ScheduleItem medicine, String clickType);
        /**
         * Returns the day shown at a pager index; it becomes mDate.
         */
        Calendar getCurrentTime(int index);
        /**
         * Decides whether onStart loads items.
         */
        boolean doLoadData();
        User getCurrentUser();
        void onPartDayClick(View pillBoxContainer);
    }

    /**
     * Orders missed items first, then items within an hour of the comparator's creation, then by
     * actual time; now and the hour bounds are fixed at construction, so one instance gives a
     * stable order throughout a sort.
     */
    public static class PillComparator implements Comparator<ScheduleItem> {
    	
    	/**
    	 * Both sides are upper-cased with an English locale, so the status match ignores case.
    	 */
    	private static final String misssedStatus = "missed".toUpperCase(Locale.ENGLISH);
    	private Date now = new Date();
    	private Date hourBeforeNow;
    	private Date hourAfterNow;
    	
    	public PillComparator() {
    		Calendar calendar = Calendar.getInstance();
    		calendar.add(Calendar.HOUR_OF_DAY, -1);
    		hourBeforeNow = calendar.getTime();
    		
    		calendar = Calendar.getInstance();
    		calendar.add(Calendar.HOUR_OF_DAY, 1);
    		hourAfterNow = calendar.getTime();
    	}
    	
        @SuppressLint("DefaultLocale")
    	@Override
        public int compare(ScheduleItem lhs, ScheduleItem rhs) {
            
            int result;
            
            // A null item compares equal to anything.
            if (lhs == null || rhs == null) {
            	result = 0;
            } else {
    	        // A null status counts as pending and a null time as now; because the near-now
    	        // tests are strict, an item at exactly now is not near now and is ordered by time.
    	        String lhsStatus = lhs.getStatus() == null ? "pending" : lhs.getStatus();
    	        String rhsStatus = rhs.getStatus() == null ? "pending" : rhs.getStatus();
    	        lhsStatus = lhsStatus.toUpperCase(Locale.ENGLISH);
    	        rhsStatus = rhsStatus.toUpperCase(Locale.ENGLISH);
    	        Date lhsDate = lhs.getActualDateTime() == null ? now : lhs.getActualDateTime();
    	        Date rhsDate = rhs.getActualDateTime() == null ? now : rhs.getActualDateTime();
    	        
    	        // Missed items come first
    	        if (misssedStatus.equals(lhsStatus) && !misssedStatus.equals(rhsStatus))
    	        	result = -1;
    	        else if ((!misssedStatus.equals(lhsStatus)) && (misssedStatus.equals(rhsStatus)))
    	        	result = 1;
    	        else {
    	            // Example at 10:00: items at 09:30 and 10:45 are near now and 11:30 is not, so
    	            // 11:30 sorts after both, and the two near items sort 09:30 before 10:45.
    	            boolean lhsNearNow = isHourBefore(lhsDate) || isHourAfter(lhsDate);
    	            boolean rhsNearNow = isHourBefore(rhsDate) || isHourAfter(rhsDate);
    	            
    	        	if (lhsNearNow && !rhsNearNow)
    	        		result = -1;
    	        	else if ((!lhsNearNow) && (rhsNearNow))
    	        		result = 1;
    	        	else
    	        		result = lhsDate.compareTo(rhsDate); 
    	        }
            }
            
            return result;
        }
        
        private boolean isHourBefore(Date date) {
        	return date.before(now) && date.after(hourBeforeNow);
        }
        
        private boolean isHourAfter(Date date) {
        	return date.after(now) && date.before(hourAfterNow);
        }
    }

    /**
     * Pairs a quarter with its own list of that quarter's pill views, as built by getPillsViews.
     */
    public static class QuarterPills {
        public PillBoxQuarter quarter;
        public List<PillView> pillViews= new ArrayList<PillView>();
    }

}
