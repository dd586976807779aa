/*
 * Keeps a process-wide copy of the app's settings, read from the store returned by
 * DeviceUtils.getDefaultPreferences and built once from the application context. loadPreferences
 * fills the cached fields and then calls each registered PrefsChangeListener. clearPreferences
 * deletes the stored keys and reloads, so the fields fall back to their defaults. setHomepage
 * writes both the store and the field. getInstance must run before requireInstance.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import java.util.HashSet;
import java.util.Iterator;
import util.DeviceUtils;

final class AppPreferences {
	
	private final Context context;
	/**
	 * Set by the first getInstance call and returned by both accessors.
	 */
	private static AppPreferences instance;
	
	private String homepage;
	private String orientation;
	private boolean rememberHistory = true;
	private boolean autoresetEnable = true;
	private boolean autoresetOnClose = true;
	/**
	 * Parsed from a string-valued preference, and 0 when that string is missing or not a whole
	 * number.
	 */
	private long autoresetIdleDelay;
	
	/**
	 * Raw set of PrefsChangeListener, created on the first addListener call. A listener added
	 * twice is held once, and the order of notification is not defined.
	 */
	private HashSet listeners;
	
	private AppPreferences(Context context) {
		this.context = context;
		// The listener set is still null here, so the notifyListeners call inside loadPreferences
		// does nothing during construction.
		loadPreferences();
	}
	
	static AppPreferences getInstance(Context context) {
		// After the first call the context argument is ignored, and only the application context
		// is kept.
		if (instance == null)
			synchronized (AppPreferences.class) { if (instance == null) instance = new AppPreferences(context.getApplicationContext()); }
		return instance;
	}
	
	static synchronized AppPreferences requireInstance() {
		// Throws if getInstance has not yet run in this process.
		if (instance == null) throw new IllegalStateException();
		return instance;
	}
	
	final void addListener(PrefsChangeListener listener) {
		if (listeners == null) listeners = new HashSet();
		listeners.add(listener);
	}
	
	final String getHomepage() {
		return homepage;
	}
	
	final String getOrientation() {
		return orientation;
	}
	
	final boolean isRememberHistory() {
		return rememberHistory;
	}
	
	final long getAutoresetIdleDelay() {
		return autoresetIdleDelay;
	}
	
	final boolean isAutoresetOnClose() {
		return autoresetOnClose;
	}
	
	final void clearPreferences() {
		// The first pass clears the framework default preferences, including three rule-related
		// keys that loadPreferences never reads.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.remove("orientation");
		editor.remove("remember_history");
		editor.remove("autoreset_enable");
		editor.remove("autoreset_onclose");
		editor.remove("autoreset_idle_delay");
		editor.remove("homepage");
		editor.remove("daily_authentication_rule_reserve_realtime");
		editor.remove("first_get_all_rule_after_reboot");
		editor.remove("daily_authentication_rule_reserve_date");
		editor.commit();
		// From Nougat on, the keys are also removed from the DeviceUtils store that
		// loadPreferences reads. first_get_all_rule_after_reboot and
		// daily_authentication_rule_reserve_date are removed only in the first pass.
		if (DeviceUtils.isAtLeastNougat()) {
			editor = DeviceUtils.getDefaultPreferences(context).edit();
			editor.remove("orientation");
			editor.remove("remember_history");
			editor.remove("autoreset_enable");
			editor.remove("autoreset_onclose");
			editor.remove("autoreset_idle_delay");
			editor.remove("homepage");
			editor.remove("daily_authentication_rule_reserve_realtime");
			editor.commit();
		}
		// Reloading resets every field to its default and notifies the listeners.
		loadPreferences();
	}
	
	final boolean isAutoresetEnable() {
		return autoresetEnable;
	}
	
	final void notifyListeners() {
		if (listeners != null) {
			// Each listener receives this same instance and reads the new values through the
			// getters.
			Iterator iterator = listeners.iterator();
			while (iterator.hasNext()) ((PrefsChangeListener) iterator.next()).onPrefsChanged(this);
		}
	}
	
	final void removeListener(PrefsChangeListener listener) {
		if (listeners != null) listeners.remove(listener);
	}
	
	final void setHomepage(String value) {
		// commit writes synchronously before the field is updated. Listeners are not notified of
		// this change.
		SharedPreferences.Editor editor = DeviceUtils.getDefaultPreferences(context).edit();
		editor.putString("homepage", value);
		editor.commit();
		homepage = value;
	}
	
	final void loadPreferences() {
		SharedPreferences sharedPreferences = DeviceUtils.getDefaultPreferences(context);
		orientation = sharedPreferences.getString("orientation", "unspecified");
		homepage = sharedPreferences.getString("homepage", "http://www.google.com/");
		rememberHistory = sharedPreferences.getBoolean("remember_history", true);
		autoresetEnable = sharedPreferences.getBoolean("autoreset_enable", true);
		autoresetOnClose = sharedPreferences.getBoolean("autoreset_onclose", true);
		// The value is stored as text, so "300" gives 300, while "" or "abc" gives 0 through the
		// catch below.
		String value = sharedPreferences.getString("autoreset_idle_delay", "0");
		try {
			autoresetIdleDelay = Long.parseLong(value);
		} catch (NumberFormatException ignore) {
			autoresetIdleDelay = 0;
		}
		notifyListeners();
	}
}
