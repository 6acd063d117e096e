package com.britelix.utils;

import java.util.Stack;

import android.app.Activity;

/**
 * The open screens, last added on top.
 */
public class ActivityManager {

	private static final ActivityManager sInstance = new ActivityManager();
	private final Stack<Activity> mActivities = new Stack<Activity>();

	public static ActivityManager get() {
		return sInstance;
	}

	public synchronized void addActivity(Activity activity) {
		mActivities.add(activity);
	}

	public synchronized void finishActivity(Activity activity) {
		if (activity != null) {
			mActivities.remove(activity);
			activity.finish();
		}
	}

	// Finishes the current screen, the last one added.
	public synchronized void finishActivity() {
		if (!mActivities.isEmpty()) {
			mActivities.pop().finish();
		}
	}
}
