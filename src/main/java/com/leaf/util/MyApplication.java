/*
 * Stores itself in a static field on create, so getInstance() is null before then, starts the
 * image loader with default settings, and keeps each registered activity for exit() to finish.
 */
package com.leaf.util;

import android.app.Activity;
import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps every activity that the screens hand it, so that exit() can finish them all.
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	private List<Activity> activityList = new LinkedList<Activity>();

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// Clearing drops the finished activities, so a later exit() finishes only the ones added
		// after this call.
		activityList.clear();
	}
}
