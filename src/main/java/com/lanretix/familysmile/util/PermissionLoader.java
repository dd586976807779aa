/*
 * Reads this app's own requested-permission list from PackageManager and resolves each name to its
 * PermissionInfo. Each permission's label and description go into one of two TreeMaps, chosen by
 * its base protection level. The returned raw array is read by position, so callers cast each map
 * and rely on the order dangerous, then normal.
 */
package com.lanretix.familysmile.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the permissions this app requests and sorts them by protection level for
 * PermissionsActivity.
 */
public final class PermissionLoader {
    private final Activity activity;

    public PermissionLoader(Activity activity) {
        this.activity = activity;
    }

    /**
     * Index 0: dangerous permissions, index 1: normal ones; each maps the permission's label to its
     * description. Other protection levels and permissions unknown to the system are left out.
     */
    public Map[] loadPermissions() {
        // TreeMap keeps labels in String order, so the lists come out sorted by label. When two
        // permissions share a label, only the description of the last one is kept.
        Map<String, String> dangerous = new TreeMap<>();
        Map<String, String> normal = new TreeMap<>();
        PackageManager packageManager = this.activity.getPackageManager();
        try {
            // This looks up the app's own package. If the lookup fails, the method does not throw;
            // both maps come back, possibly empty.
            PackageInfo packageInfo = packageManager.getPackageInfo(this.activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null) {
                for (String name : packageInfo.requestedPermissions) {
                    PermissionInfo info;
                    try {
                        // A permission the system does not define is skipped, and the rest still
                        // load.
                        info = packageManager.getPermissionInfo(name, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        continue;
                    }
                    CharSequence description = info.loadDescription(packageManager);
                    String label = info.loadLabel(packageManager).toString();
                    // A permission without a description maps to an empty string instead of null.
                    String detail = description != null ? description.toString() : "";
                    // Masking removes flag bits and keeps only the base level. Example: a
                    // signature|privileged permission reduces to signature and is left out.
                    int level = info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
                    if (level == PermissionInfo.PROTECTION_DANGEROUS) {
                        dangerous.put(label, detail);
                    } else if (level == PermissionInfo.PROTECTION_NORMAL) {
                        normal.put(label, detail);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return new Map[] {dangerous, normal};
    }
}
