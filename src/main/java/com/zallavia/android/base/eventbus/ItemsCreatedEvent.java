/*
 * Carries a list of ScheduleItem; the constructor stores the caller's own list, not a copy.
 */
package com.zallavia.android.base.eventbus;

import com.zallavia.android.base.dataobjects.ScheduleItem;

import java.util.List;

public class ItemsCreatedEvent
{
	public List<ScheduleItem> items;

	public ItemsCreatedEvent(List<ScheduleItem> items)
	{
		this.items = items;
	}
}
