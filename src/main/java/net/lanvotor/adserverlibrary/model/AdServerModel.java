/*
 * Every getter and setter opens the default SharedPreferences of the given Context afresh, so any
 * Context of the same app reads and writes the same three keys, and each setter commits before
 * returning. getInstalledAppsUrl does not touch preferences: it turns installed-app JSON objects
 * into repeated s_id[] query parameters through the DTO.
 */
package net.lanvotor.adserverlibrary.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.List;

import net.lanvotor.adserverlibrary.dto.ResponseDTO;
import net.lanvotor.adserverlibrary.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the ad library's state in the default SharedPreferences and builds the installed
 * schemes' part of the ad URL.
 */
public class AdServerModel {

	private static final String PROPERTY_APP_PACKAGE_NAME = "appPackageName";
	private static final String PROPERTY_OPENING_COUNTER = "openingCounter";
	private static final String PROPERTY_OPENING_TIME = "openingTime";

	/**
	 * In the "yy/MM/dd HH:mm:ss" pattern of AdServerLibrary; long past, so the first hour-rule
	 * check shows the ad.
	 */
	private static final String NEVER_OPENED = "00/01/01 00:00:00";

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getAppPackageName(Context context) {
		// Null until a package name has been stored.
		return getPreferences(context).getString(PROPERTY_APP_PACKAGE_NAME, null);
	}

	public static void setAppPackageName(String appPackageName, Context context) {
		// commit writes synchronously on the calling thread, so a getter called right after sees
		// the new value.
		getPreferences(context).edit().putString(PROPERTY_APP_PACKAGE_NAME, appPackageName).commit();
	}

	public static int getOpeningCounter(Context context) {
		// Zero before the first setOpeningCounter.
		return getPreferences(context).getInt(PROPERTY_OPENING_COUNTER, 0);
	}

	public static void setOpeningCounter(int openingCounter, Context context) {
		getPreferences(context).edit().putInt(PROPERTY_OPENING_COUNTER, openingCounter).commit();
	}

	public static String getOpeningTime(Context context) {
		return getPreferences(context).getString(PROPERTY_OPENING_TIME, NEVER_OPENED);
	}

	public static void setOpeningTime(String openingTime, Context context) {
		getPreferences(context).edit().putString(PROPERTY_OPENING_TIME, openingTime).commit();
	}

	/**
	 * An empty list gives an empty string; two apps whose ids are 2 and 5 give AMPERSAND_CHAR +
	 * "s_id[]=2" + AMPERSAND_CHAR + "s_id[]=5", meant to be added to the end of a query. A
	 * JSONException from getId propagates and discards the partial builder.
	 */
	public static String getInstalledAppsUrl(List<JSONObject> installedApps, ResponseDTO shemeDTO)
			throws JSONException {
		StringBuilder url = new StringBuilder();
		for (JSONObject installedApp : installedApps) {
			url.append(Constants.AMPERSAND_CHAR).append("s_id[]=").append(shemeDTO.getId(installedApp));
		}
		return url.toString();
	}
}
