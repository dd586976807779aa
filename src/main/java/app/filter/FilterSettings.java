/*
 * Holds three sets (allowed apps, blocked apps and blocked URL patterns), a preset name, a chkApp
 * integer that starts at 1, and a finished flag. The add methods drop null input and let HashSet
 * ignore duplicates. The getters return the live sets rather than copies, so a caller that changes
 * a returned set changes this object.
 */
package app.filter;

import java.util.HashSet;

import core.AppRule;

public final class FilterSettings implements AppRule {

    private HashSet allowedApps = new HashSet();
    private HashSet blockedApps = new HashSet();
    private HashSet blockedUrls = new HashSet();
    private boolean finished = false;
    private String preset;
    private int chkApp = 1;

    public final void addAllowedApp(String pkg) {
        if (pkg == null)
            return;
        allowedApps.add(pkg);
    }

    public final void addBlockedApp(String pkg) {
        if (pkg == null)
            return;
        blockedApps.add(pkg);
    }

    public final void addBlockedUrl(String pattern) {
        if (pattern == null)
            return;
        blockedUrls.add(pattern);
    }

    public final HashSet getAllowedApps() {
        return allowedApps;
    }

    public final HashSet getBlockedApps() {
        return blockedApps;
    }

    public final int getChkApp() {
        return chkApp;
    }

    public final String getPreset() {
        return preset;
    }

    public final HashSet getBlockedUrls() {
        return blockedUrls;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void setChkApp(int value) {
        chkApp = value;
    }

    /**
     * Nothing resets the flag, so once this is called isFinished stays true.
     */
    public final void markFinished() {
        finished = true;
    }

    public final void setPreset(String value) {
        preset = value;
    }
}
