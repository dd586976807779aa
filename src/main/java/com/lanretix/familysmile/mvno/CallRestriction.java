/*
 * Decides whether a call number is blocked by looking it up, with separators removed, in two saved
 * lists. It also keeps a few pieces of call state in statics guarded by the class lock.
 * shouldBlock checks the always-allow list first, then the time-block list, which blocks only
 * while the time block is on. restore stamps the end time of a call that lifted the filter, and
 * isExempt compares the current time with that stamp.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.PhoneNumberUtils;

import util.DeviceUtils;

/**
 * Decides which calls the telephone filter stops. The number lists are the ones the number list
 * screen saves: "tel_always_allow_list" (status 2) and "tel_allow_list" (status 1), each a
 * "tel_list" entry of numbers, one a line. Any other number is always blocked.
 */
public final class CallRestriction {
    // How long after an emergency call incoming calls ring through, so the call back is not ended.
    static final long EMERGENCY_WINDOW_MILLIS = 30 * 60 * 1000L;

    /**
     * Read and written only through the synchronized accessors, which share the class lock.
     */
    private static boolean bypassed = false;
    /**
     * Holds the last number passed to setOutgoingNumber; "0" until one is set.
     */
    private static String lastNumber = "0";

    private CallRestriction() {
    }

    public static synchronized boolean isBypassed() {
        return bypassed;
    }

    public static synchronized void setBypassed(boolean value) {
        bypassed = value;
    }

    public static synchronized void setOutgoingNumber(String number) {
        lastNumber = number;
    }

    public static synchronized String getLastNumber() {
        return lastNumber;
    }

    /**
     * True while an emergency call ended less than EMERGENCY_WINDOW_MILLIS ago.
     */
    public static boolean isExempt(Context context, SharedPreferences prefs) {
        // With no stamp saved, endedAt is 0, the difference is huge and nothing is exempt.
        // Example: a call that ended 10 minutes ago gives 600,000 < 1,800,000, so it is exempt.
        long endedAt = prefs.getLong("tel_filtering_emergency_call_time", 0L);
        return System.currentTimeMillis() - endedAt < EMERGENCY_WINDOW_MILLIS;
    }

    /**
     * Called when a call that lifted the filter has ended: filtering resumes, except for incoming
     * calls during the window after it (see isExempt).
     */
    public static void restore(Context context, SharedPreferences prefs) {
        // commit writes synchronously, so isExempt sees the new stamp right away.
        prefs.edit().putLong("tel_filtering_emergency_call_time", System.currentTimeMillis()).commit();
    }

    /**
     * @param inTimeBlock whether the app time block is on now
     */
    public static boolean shouldBlock(Context context, String number, boolean inTimeBlock) {
        // A number found on both lists counts as always allowed, because this check comes first.
        if (isListed(context, "tel_always_allow_list", number)) {
            return false;
        }
        if (isListed(context, "tel_allow_list", number)) {
            // Example: a number on the time-block list is blocked while inTimeBlock is true and
            // rings otherwise.
            return inTimeBlock;
        }
        return true;
    }

    static boolean isListed(Context context, String list, String number) {
        if (number == null) {
            return false;
        }
        // Separators such as spaces and dashes are removed, e.g. "090-1234-5678" becomes
        // "09012345678", matching how save stores entries.
        String wanted = PhoneNumberUtils.stripSeparators(number);
        String saved = DeviceUtils.getPreferences(context, list).getString("tel_list", "");
        // An empty saved list splits into one empty string, which the length check skips.
        for (String entry : saved.split("\n")) {
            // Matching is exact, so the same number saved in another format, such as with a
            // country code, does not match.
            if (entry.length() > 0 && entry.equals(wanted)) {
                return true;
            }
        }
        return false;
    }
}
