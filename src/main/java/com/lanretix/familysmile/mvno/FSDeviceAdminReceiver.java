package com.lanretix.familysmile.mvno;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device administrator component of the app; only its ComponentName is used.
 */
public class FSDeviceAdminReceiver extends DeviceAdminReceiver {
}
