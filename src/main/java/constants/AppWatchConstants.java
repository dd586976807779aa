/*
 * Groups the fixed name sets that the app-watch code checks windows and tasks against; each is a
 * HashSet filled once when the class loads. The sets overlap: every blocked package is also a
 * settings package, so whether such a package passes or is blocked depends on which set the
 * checking code consults and whether a guard is requested. Entries are full names except those in
 * blockedSettingsClasses, which start with a dot for comparison with short class names. Membership
 * is decided by exact string equality, so a renamed screen needs its own entry.
 */
package constants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Class and package names the app watch compares against. FSAccessibilityService compares full
 * class and package names from window events; TaskMonitorThread compares the short class names
 * (".x.Y", relative to the Settings package) of the top activity.
 */
public final class AppWatchConstants {
    /**
     * Runtime-permission dialogs, which pass from any package (before Nougat only from Settings),
     * so the permissions this app asks for can be granted.
     */
    public static final Set<String> settingsActivities = new HashSet<>(Arrays.asList(
            "com.android.packageinstaller.permission.ui.GrantPermissionsActivity",
            "com.android.permissioncontroller.permission.ui.GrantPermissionsActivity"));

    /**
     * Packages that Settings pages open into; they pass while a guard is requested.
     */
    public static final Set<String> settingsPackages = new HashSet<>(Arrays.asList(
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.android.permissioncontroller",
            "com.google.android.permissioncontroller",
            "com.android.settings.intelligence"));

    /**
     * Inner Settings pages that pass while a guard is requested.
     */
    public static final Set<String> settingsClasses = new HashSet<>(Arrays.asList(
            "com.android.settings.SubSettings",
            "com.android.settings.Settings$AccessibilitySettingsActivity"));

    /**
     * Date and time pages: changing the clock would get round the time block, so they are checked
     * even while the settings guard is requested.
     */
    public static final Set<String> timeBlockClasses = new HashSet<>(Arrays.asList(
            "com.android.settings.Settings$DateTimeSettingsActivity",
            "com.android.settings.DateTimeSettings"));

    /**
     * Packages in which only the permission-management screens are blocked.
     */
    public static final Set<String> blockedPackages = new HashSet<>(Arrays.asList(
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.android.permissioncontroller",
            "com.google.android.permissioncontroller"));

    /**
     * App-details pages (short names) that lead to uninstall, force stop or permissions; blocked
     * when reached from a task of this app.
     */
    public static final Set<String> blockedSettingsClasses = new HashSet<>(Arrays.asList(
            ".applications.InstalledAppDetails",
            ".applications.InstalledAppDetailsTop",
            ".Settings$AppInfoDashboardActivity"));

    /**
     * Private constructor: the class holds only constants and is never instantiated.
     */
    private AppWatchConstants() {
    }
}
