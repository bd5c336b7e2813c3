/*
 * Feed card showing readings for one vital type. updateVitalLevelsCard loads that type's
 * VitalsItems and turns them into graph points with the type's data processor. createLayout shows
 * either a blood-pressure panel with the latest systolic/diastolic value or a graph with the
 * latest value and unit, and its buttons open EditVitalActivity or VitalDetailsActivity with the
 * handler. toDbItem and createFromJson round-trip the type and points through Gson using
 * PersistedData. The stored id depends only on the type, so each vital type maps to one row.
 */
package com.zallavia.android.base.feed.cards;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.zallavia.android.base.activities.EditVitalActivity;
import com.zallavia.android.base.activities.VitalDetailsActivity;
import com.zallavia.android.base.client.enums.VitalsType;
import com.zallavia.android.base.client.views.VitalsGraphView;
import com.zallavia.android.base.dataobjects.FeedDbItem;
import com.zallavia.android.base.dataobjects.VitalsItem;
import com.zallavia.android.base.db.DatabaseManager;
import com.zallavia.android.base.helpers.AnalyticsHelper;
import com.zallavia.android.base.helpers.Config;
import com.zallavia.android.base.helpers.Mlog;
import com.zallavia.android.base.helpers.StringHelper;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.base.helpers.VitalsTypeHandler;
import com.zallavia.android.pain.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VitalLevelsCard extends LocalFeedCard
{

	private boolean isUnread;

	private VitalsType vitalType;
	/**
	 * Can be null when the card comes from removeVitalLevelsCard or the no-argument constructor.
	 * createFromJson replaces a missing list with an empty one.
	 */
	private List<VitalsGraphPoint> data;

	public VitalLevelsCard(List<VitalsGraphPoint> data, VitalsType vitalType)
	{
		this.vitalType = vitalType;
		this.data = data;
	}

	/**
	 * Only builds the card. It does not store it.
	 */
	public static VitalLevelsCard updateVitalLevelsCard(Context ctx, VitalsType vitalType)
	{
		List<VitalsItem> vitals = DatabaseManager.getInstance().getVitalsItemsByType(vitalType);
		List<VitalsGraphPoint> data = vitalType.getDataProcessor().processVitalsItems( vitals);
		return new VitalLevelsCard(data, vitalType);
	}

	public static void removeVitalLevelsCard(VitalsType vitalType)
	{
        // No points are needed, because the deleted row is found by the id built from the type.
        FeedCard card = new VitalLevelsCard(null, vitalType);
		DatabaseManager.getInstance().deleteFeedDbItem(card.toDbItem());
    }
	
	/**
	 * Leaves vitalType and data null. createFromJson is where a populated card is built from JSON.
	 */
	public VitalLevelsCard()
	{

	}

	@Override
	public View createLayout(final Context context, ViewGroup parent, ImageLoader imageLoader)
	{
		ViewGroup root = null;

		try
		{
			root = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.feed_glucose,
					parent,
					false);

			// The handler found for this type decides below which panel is shown.
			final VitalsTypeHandler handler = Config.findVitalTypeHandler(context, vitalType);
			((TextView)root.findViewById(R.id.feed_glucose_title)).setText(handler.getDisplayName());

			// For blood pressure, the bp panel is shown and the generic graph panel is hidden;
			// every other type gets the reverse.
			if (VitalsType.BLOOD_PRESSURE.equals(handler.getVitalType()))
			{
				root.findViewById(R.id.feed_glucose_values_bloodpressure).setVisibility(View.VISIBLE);
				root.findViewById(R.id.feed_glucose_values_generic).setVisibility(View.GONE);

				setupBloodPressureView(root, handler);
			}
			else
			{
				root.findViewById(R.id.feed_glucose_values_generic).setVisibility(View.VISIBLE);
				root.findViewById(R.id.feed_glucose_values_bloodpressure).setVisibility(View.GONE);

				VitalsGraphView graph = (VitalsGraphView)root.findViewById(R.id.feed_glucose_graph);
				graph.setType(handler);
				graph.setData(data);
			}

			// Runs for both branches. For blood pressure it just hides its text fields, because
			// the bp panel already shows the latest reading.
			setupLastEntry(context, root, handler);


			setupButtons(root, context, handler);

		}
		catch(Exception e)
		{
			Mlog.e("feed.glucose.card", "error creating layout", e);
		}

		return root;
	}

	private void setupBloodPressureView(final ViewGroup root, final VitalsTypeHandler handler)
	{
		TextView bpValue = (TextView)root.findViewById(R.id.feed_glucose_values_bp_value);
		TextView bpDate = (TextView)root.findViewById(R.id.feed_glucose_values_bp_date);
		// The data processor picks the latest point from data. Null means there is nothing to
		// show.
		VitalsGraphPoint lastEntry = handler.getVitalType().getDataProcessor().calculateLastEntry(this.data);


		if (lastEntry != null)
		{
			root.findViewById(R.id.feed_glucose_values_bp_nodata).setVisibility(View.GONE);

			StringBuilder builder = new StringBuilder();
			// A single float holds both readings. The VitalsType helpers split it, and the parts
			// are joined as systolic/diastolic.
			builder.append(VitalsType.getSystolicBpValue(lastEntry.value))
				.append("/")
				.append(VitalsType.getDiastolicBpValue(lastEntry.value));
			bpValue.setText(builder.toString());

			SimpleDateFormat sdf = UIHelper.createTimeFormat(root.getContext(), ", dd-MMM");
			bpDate.setText(sdf.format(lastEntry.date.getTime()));
		}
		else
		{
			// With no entry, the "no data" label is shown and the value, units and date are
			// hidden.
			root.findViewById(R.id.feed_glucose_values_bp_nodata).setVisibility(View.VISIBLE);

			bpValue.setVisibility(View.GONE);
			root.findViewById(R.id.feed_glucose_values_bp_units).setVisibility(View.GONE);
			root.findViewById(R.id.feed_glucose_values_bp_date).setVisibility(View.GONE);
		}

		// The whole bp panel opens the details screen, taking the place of the graph tap used by
		// other types.
		root.findViewById(R.id.feed_glucose_values_bloodpressure).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onDetailsClick(handler, root.getContext());
					}
				});
	}

	private void setupLastEntry(Context context, ViewGroup root, VitalsTypeHandler handler)
	{
		VitalsGraphPoint lastEntry = handler.getVitalType().getDataProcessor().calculateLastEntry(this.data);
		
		TextView valueTxt = (TextView)root.findViewById(R.id.feed_glucose_txt_val);
		TextView valueTimeTxt = (TextView)root.findViewById(R.id.feed_glucose_txt_valtime);
		
		// The value line is hidden when there is no entry, or for blood pressure, which shows its
		// value in its own panel.
		if (lastEntry == null || VitalsType.BLOOD_PRESSURE.equals(handler.getVitalType()))
		{
			valueTxt.setVisibility(View.GONE);
			valueTimeTxt.setVisibility(View.GONE);
		}
		else
		{
			SimpleDateFormat sdf = UIHelper.createTimeFormat(context, ", dd-MMM");
			// The value is rounded to one digit after the dot, then passed through
			// roundFloatIfNeeded, and the unit name is appended after a space.
			valueTxt.setText(StringHelper.roundFloatIfNeeded((StringHelper.roundFloatAfterDot(lastEntry.value, 1)))
				+ " "
				+ handler.getUnitName(context));
			valueTimeTxt.setText(context.getString(R.string.glucose_last_entry,
					sdf.format(lastEntry.date.getTime())));
		}
	}

	/**
	 * The left button adds a new reading and the right button opens details. A tap on the graph
	 * also opens details.
	 */
	private void setupButtons(ViewGroup root, final Context context, final VitalsTypeHandler handler)
	{
		Button detailsBtn = (Button)root.findViewById(R.id.feed_glucose_btn_left);
		Button addBtn = (Button)root.findViewById(R.id.feed_glucose_btn_right);

		addBtn.setText(R.string.btn_add_new);
		addBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onAddClick(handler, context);
			}
		});

		detailsBtn.setText(R.string.btn_details);
		detailsBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onDetailsClick(handler, context);
			}
		});
		root.findViewById(R.id.feed_glucose_graph).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onDetailsClick(handler, context);
			}
		});
	}

	/* package */ final void onAddClick(VitalsTypeHandler handler, Context context)
	{
		// The GA label includes the vital type's name. The handler goes into the intent as an
		// extra, so this putExtra call compiles only if it is Serializable or Parcelable.
		AnalyticsHelper.sendGA("Feed", "Vitals Card", "add " + handler.getVitalType().toString());

		Intent intent = new Intent(context, EditVitalActivity.class);
		intent.putExtra("vital item type", handler);
		context.startActivity(intent);
	}

	/* package */ final void onDetailsClick(VitalsTypeHandler handler, Context context)
	{
		AnalyticsHelper.sendGA("Feed", "Vitals Card", "details " + handler.getVitalType().toString());

		Intent intent = new Intent(context, VitalDetailsActivity.class);
		intent.putExtra("vital item type", handler);
		context.startActivity(intent);
	}

	@Override
	public boolean isUnread()
	{
		// Always false, whatever setUnread was given, so stored rows are never unread.
		return false;
	}

	@Override
	public void setUnread(boolean isUnread)
	{
		this.isUnread = isUnread;
	}

	/**
	 * No-op: the id is always derived from vitalType.
	 */
	@Override
	public void setUniqueId(String id)
	{

	}

	@Override
	public String getUniqueId()
	{
		// One id per vital type, so storing twice for the same type addresses the same row.
		return "vitals levels: " + vitalType.toString();
	}

	@Override
	public FeedCardType getType()
	{
		return FeedCardType.LOCAL_VITALS_LEVELS;
	}

	@Override
	public FeedDbItem toDbItem()
	{
		FeedDbItem dbItem = null;

		try
		{
			Gson gson = new Gson();
			PersistedData pd = new PersistedData();
			pd.points = this.data;
			pd.type = vitalType;

			// The stored JSON uses PersistedData's field names, type and points, as its keys.
			String json = gson.toJson(pd);

			dbItem = new FeedDbItem(getUniqueId(), getType(), isUnread());
			dbItem.setSortOrder(getSortIndex());
			dbItem.setJsonData(json);
		}
		catch (Exception e)
		{
			Mlog.e("feed.local.glucose", "toDbItem", e);
		}

		return dbItem;
	}

	@Override
	public FeedCard createFromJson(String jsonData)
	{
		VitalLevelsCard card = null;

		try
		{
			Gson gson = new Gson();
			PersistedData pd = gson.fromJson(jsonData, PersistedData.class);

			// A missing point list becomes an empty one so the graph and latest-entry code get a
			// list. If the input yields a null pd or fails to parse, the error is logged and null
			// is returned.
			if (pd.points == null)
			{
				pd.points = new ArrayList<VitalsGraphPoint>();
			}

			card = new VitalLevelsCard(pd.points, pd.type);
		}
		catch(Exception e)
		{
			Mlog.e("feed.local.glucose", "createFromJson", e);
		}

		return card;
	}

	@Override
	public int getSortIndex()
	{
		// The sort order is fixed for this card type, and setSortIndex ignores its argument.
		return FeedCardType.SORT_ORDER_VITAL_LEVELS;
	}

	@Override
	public void setSortIndex(int index)
	{

	}

	public VitalsType getVitalType()
	{
		return vitalType;
	}

	/**
	 * These field names are the keys in stored JSON, so renaming them stops createFromJson from
	 * reading rows already saved.
	 */
	static class PersistedData
	{
		public VitalsType type;
		public List<VitalsGraphPoint> points;
	}

	public static class VitalsGraphPoint
	{
		public static final int NO_VALUE = -1;

		public int x;
		public int y;
		public float value = 0;
		public Calendar date;
	}
}
