/*
 * Keeps a process-wide stack of live activities so any code can find the topmost one or close them
 * all. pushActivity creates the shared stack, so it must run before the other methods, and the
 * newest push counts as current.
 */
package com.tortano.handheldneighbor.util;

import android.app.Activity;

import java.util.Stack;

public class ActivityStack {

	private static ActivityStack instance;
	private static Stack<Activity> activities;

	private ActivityStack() {
	}

	public static synchronized ActivityStack getInstance() {
		if (instance == null) {
			instance = new ActivityStack();
		}
		return instance;
	}

	public void finishActivity(Activity activity) {
		if (activity != null) {
			activity.finish();
			activities.remove(activity);
		}
	}

	public Activity currentActivity() {
		return activities.empty() ? null : activities.lastElement();
	}

	public void pushActivity(Activity activity) {
		if (activities == null) {
			activities = new Stack<>();
		}
		activities.add(activity);
	}

	public void finishAllActivities() {
		Activity currentActivity = null;
		// Each pass finishes and removes the top entry, so the loop ends once the stack is empty.
		while ((currentActivity = currentActivity()) != null) {
			finishActivity(currentActivity);
		}
	}

	public void popActivity(Activity activity) {
		activities.remove(activity);
	}

}
