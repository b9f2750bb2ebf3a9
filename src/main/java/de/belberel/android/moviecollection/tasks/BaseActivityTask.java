/*
 * An AsyncTask with Integer progress that keeps a replaceable activity reference: detach clears it
 * and attach sets it, so subclasses must check activity for null.
 */
package de.belberel.android.moviecollection.tasks;

import android.os.AsyncTask;

public abstract class BaseActivityTask<Params, Result, Activity extends android.app.Activity> extends
		AsyncTask<Params, Integer, Result> {

	protected Activity activity;

	public BaseActivityTask() {
		// empty ctr
	}

	public BaseActivityTask(final Activity activity) {
		this.activity = activity;
	}

	public void detach() {
		activity = null;
	}

	public void attach(final Activity activity) {
		this.activity = activity;
	}
}
