package com.zallavia.android.base.client.adapters;

import java.util.Calendar;
import java.util.Date;

/**
 * Container for the time of one line and its quantity.
 */
public class HoursLineHolder {
	/**
	 * Quantities change in steps of a quarter: 1 → 1.25 → 1.5.
	 */
	public static final float QUNATITY_STEP = 0.25f; 

	public Date time;
	public float qunatity;

	private HoursLineHolder() {

	}

	/**
	 * Returns a new instance of an item
	 * @param hourOfDay hour 0-23
	 * @param minute minute 0-59
	 * @param qunatity quantity
	 */
	public static HoursLineHolder newInstance(int hourOfDay, int minute, float qunatity) {
		// Only hour and minute matter. The month is fixed to January with seconds at zero, but
		// year and day come from the current date, so two holders made on different days are not
		// equal.
		HoursLineHolder item = new HoursLineHolder();
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hourOfDay);
		c.set(Calendar.MINUTE, minute);
		// month, seconds and millis are reset
		c.set(Calendar.MONTH, 0); 
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		item.time = c.getTime();
		item.qunatity = qunatity;

		return item;
	}

	public static HoursLineHolder newInstance() {
		HoursLineHolder item = new HoursLineHolder();
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MONTH, 0); // month, seconds and millis are reset
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		item.time = c.getTime();

		item.qunatity = 1f;

		return item;
	}

	/**
	 * Equality and hash use only the time, so two lines at the same time with different quantities
	 * count as duplicates in a set.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((time == null) ? 0 : time.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HoursLineHolder other = (HoursLineHolder) obj;
		if (time == null) {
			if (other.time != null)
				return false;
		} else if (!time.equals(other.time))
			return false;
		return true;
	}

}
