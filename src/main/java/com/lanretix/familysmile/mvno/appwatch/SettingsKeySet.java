/*
 * Holds four of the keys that SettingsActionMap also maps, added once when built.
 */
package com.lanretix.familysmile.mvno.appwatch;

import java.util.HashSet;

final class SettingsKeySet extends HashSet<String> {
    SettingsKeySet() {
        add("key_settings_wireless");
        add("key_settings_locale");
        add("key_settings_input_method");
        add("key_settings_device_info");
    }
}
