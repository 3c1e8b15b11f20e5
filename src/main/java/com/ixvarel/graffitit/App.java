/*
 * Application subclass whose onCreate fills the static context, app name, version, default
 * preferences and typeface, then starts push notifications, Walls and Creations in that order. The
 * static helpers read these fields, so they work only after onCreate has run. Preference setters
 * commit each change at once, and log writes only when both flags allow it.
 */
package com.ixvarel.graffitit;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.ixvarel.graffitit.pushnotifications.PushNotificationsHandler;

public class App extends Application {

	private static SharedPreferences mPref;
	private static Context mContext;

	private static String mName;
	private static String mVersion;
	private static boolean mLogger = false;

	public static Typeface typeface;

	@Override
	public void onCreate() {
		super.onCreate();

		mContext = getApplicationContext();
		mName = getString(R.string.app_name);

		try {
			mVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package leaves the version as an empty string instead of unset.
			mVersion = "";
			App.log("ERROR", e.getMessage());
		}

		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		typeface = Typeface.createFromAsset(getAssets(), "PHILLYSANSPS.OTF");

		(new PushNotificationsHandler()).init(mContext, true);

		// Runs after mName is set, because Creations.init logs through App.log.
		Walls.init(mContext);
		Creations.init(mContext);

	}


	public static String getVersion() {
		return mVersion;
	}

	public static void setPreference(String key, int value) {
		mPref.edit().putInt(key, value).commit();
	}

	public static int getPreference(String key, int valueDefault) {
		return mPref.getInt(key, valueDefault);
	}

	public static void setPreferenceBoolean(String key, boolean value) {
		mPref.edit().putBoolean(key, value).commit();
	}

	public static boolean getPreferenceBoolean(String key, boolean valueDefault) {
		return mPref.getBoolean(key, valueDefault);
	}

	public static void log(String... strings) {
		if (BuildConfig.DEBUG && mLogger) {
			StringBuilder message = new StringBuilder();
			for (String string : strings) {
				// Each argument gets a ": " prefix, so log("a", "b") writes ": a: b".
				message.append(": ").append(string);
			}
			Log.e(mName, message.toString());
		}
	}

	public static void toast(String message) {
		Toast.makeText(App.mContext, message, Toast.LENGTH_SHORT).show();
	}
}
