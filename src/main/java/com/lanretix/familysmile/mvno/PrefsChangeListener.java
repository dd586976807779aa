/*
 * Callback that AppPreferences.notifyListeners runs after each load, passing the preferences
 * instance.
 */
package com.lanretix.familysmile.mvno;

interface PrefsChangeListener {
	void onPrefsChanged(AppPreferences preferences);
}
