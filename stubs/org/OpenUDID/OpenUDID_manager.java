/*
 * Small replacement for the OpenUDID library, which no reachable registry serves: sync() loads
 * this app's open id from its shared preferences, or makes a random one and keeps it there.
 */
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OpenUDID_manager {

	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREFS_KEY = "openudid";

	private static String mOpenUDID;

	public static void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mOpenUDID = prefs.getString(PREFS_KEY, null);
		if (mOpenUDID == null) {
			mOpenUDID = UUID.randomUUID().toString();
			prefs.edit().putString(PREFS_KEY, mOpenUDID).commit();
		}
	}

	public static boolean isInitialized() {
		return mOpenUDID != null;
	}

	public static String getOpenUDID() {
		return mOpenUDID;
	}
}
