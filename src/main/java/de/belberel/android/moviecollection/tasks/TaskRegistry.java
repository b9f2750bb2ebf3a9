/*
 * Keeps one process-wide map from string keys to running tasks, so a task can be detached from one
 * activity and attached to another. Registering under a key detaches any task already there, and
 * unregistering detaches the task and removes it.
 */
package de.belberel.android.moviecollection.tasks;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class TaskRegistry {

	private static TaskRegistry instance = null;
	// tasks are held weakly so that finished tasks can be collected
	public final HashMap<String, WeakReference<? extends BaseActivityTask<?, ?, ? extends Activity>>> tasks = new HashMap<String, WeakReference<? extends BaseActivityTask<?, ?, ? extends Activity>>>();

	public static TaskRegistry getInstance() {
		if (instance == null) {
			synchronized (TaskRegistry.class) {
				if (instance == null) {
					instance = new TaskRegistry();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns null when the key is absent or its task has been garbage collected; the type
	 * parameters come only from an unchecked cast.
	 */
	public <X, Y, A extends Activity> BaseActivityTask<X, Y, A> getTask(String key) {
		return tasks.get(key) == null ? null
				: (BaseActivityTask<X, Y, A>) (BaseActivityTask) tasks.get(key).get();
	}

	public void attachTask(String key, Activity activity) {
		BaseActivityTask<Void, Void, Activity> task = getTask(key);
		if (task != null) {
			task.attach(activity);
		}
	}

	public void register(String key, BaseActivityTask<?, ?, ? extends Activity> task) {
		register(key, task, null);
	}

	public void register(String key, BaseActivityTask<?, ?, ? extends Activity> task, Activity activity) {
		// The previous holder of the key is told to detach before its entry is replaced.
		detachTask(key);
		tasks.put(key, new WeakReference(task));
		if (activity != null) {
			attachTask(key, activity);
		}
	}

	public void unregister(String key) {
		detachTask(key);
		tasks.remove(key);
	}

	public void detachTask(String key) {
		if (tasks.containsKey(key)) {
			if (tasks.get(key) != null && tasks.get(key).get() != null) {
				tasks.get(key).get().detach();
			}
		}
	}
}
