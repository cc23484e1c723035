/*
 * Stores objects in the default shared preferences as Gson JSON strings. putData serializes and
 * commits. getData returns the raw stored JSON, which the caller must parse.
 */
package vn.galvalix.youdo.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

public class PreferenceUtils {
	private SharedPreferences preferences;
	private Gson gson;
	private static final String TAG = PreferenceUtils.class.getSimpleName();
	private static PreferenceUtils instant;

	public PreferenceUtils(Activity activity) {
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		gson = new Gson();
	}

	/**
	 * The first activity passed in creates the shared instance; later arguments are ignored.
	 */
	public static PreferenceUtils getInstant(Activity activity) {
		if (instant == null)
			instant = new PreferenceUtils(activity);
		return instant;
	}

	public String getData(String key) {
		// A missing key gives an empty string, not null.
		return preferences.getString(key, "");
	}

	public void putData(String key, Object val) {
		try {
			SharedPreferences.Editor edit = preferences.edit();
			// The value is always stored as a JSON string, so even a String value is saved with
			// quotes.
			String json = gson.toJson(val);
			Log.e("save", json + "sa");
			edit.putString(key, json);
			// commit writes synchronously before returning.
			edit.commit();
		} catch (Exception ex) {
			// Any serialization or write failure is only logged.
			Log.e(TAG, ex.getMessage());
		}
	}



}
