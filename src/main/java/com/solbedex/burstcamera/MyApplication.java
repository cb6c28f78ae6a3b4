package com.solbedex.burstcamera;

import android.app.Application;
import android.util.Log;

/**
 * The application object. There is no analytics service here, so events are only logged.
 */
public class MyApplication extends Application {

	/**
	 * Set in onCreate, so getInstance returns null until the application object has been created.
	 */
	private static MyApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public void trackEvent(String category, String action, String label) {
		Log.i("MyApplication", "event: " + category + " / " + action + " / " + label);
	}
}
