/*
 * Base for the wizard's pages. Each page holds the shared HumiraData and the host activity, and
 * supplies a layout resource, a page title and an inflateLayout that adds its view to a container
 * and returns it.
 */
package com.zallavia.android.base.client.views.humira;

import android.view.View;
import android.view.ViewGroup;

import com.zallavia.android.base.activities.HumiraWizard;
import com.zallavia.android.base.helpers.HumiraData;

public abstract class HumiraWizardView {

	protected final HumiraData humiraData;
	protected final HumiraWizard activity;

	public HumiraWizardView(HumiraData data, HumiraWizard activity) {
		this.humiraData = data;
		this.activity = activity;
	}

	public abstract int getLayoutResId();
	public abstract String getPageName();
	public abstract View inflateLayout(ViewGroup container);
}
