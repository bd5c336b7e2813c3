/*
 * Holds an Intent, a File and a success flag; all three are private, set only in the constructor,
 * and read through getters.
 */
package com.zallavia.android.base.eventbus;

import android.content.Intent;

import java.io.File;

public class ReportGeneratedEvent {
	private Intent intent;
	private File file;
	private boolean success;
	
	public ReportGeneratedEvent(Intent intent, File file, boolean success){
		this.intent = intent;
		this.file = file;
		this.success = success;
	}

	public Intent getIntent() {
		return intent;
	}

	public File getFile() {
		return file;
	}

	public boolean isSuccess() {
		return success;
	}
}
