/*
 * Maps nine settings keys to the Android Settings intent actions that open the matching system
 * screens. Entries are added once in the constructor. As a plain HashMap it stays mutable, and a
 * lookup of any other key returns null.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.provider.Settings;

import java.util.HashMap;

final class SettingsActionMap extends HashMap<String, String> {
    SettingsActionMap() {
        put("key_settings_wifi", Settings.ACTION_WIFI_SETTINGS);
        put("key_settings_bluetooth", Settings.ACTION_BLUETOOTH_SETTINGS);
        put("key_settings_wireless", Settings.ACTION_WIRELESS_SETTINGS);
        put("key_settings_display", Settings.ACTION_DISPLAY_SETTINGS);
        put("key_settings_sound", Settings.ACTION_SOUND_SETTINGS);
        put("key_settings_location_source", Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        put("key_settings_locale", Settings.ACTION_LOCALE_SETTINGS); // 設定 - 言語と入力 - 言語
        put("key_settings_input_method", Settings.ACTION_INPUT_METHOD_SETTINGS); // 設定 - 言語と入力 - キーボードと入力方法
        put("key_settings_device_info", Settings.ACTION_DEVICE_INFO_SETTINGS);
    }
}
