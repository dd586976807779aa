/*
 * A single static helper that reads the user's 12- or 24-hour clock setting and, in 12-hour mode,
 * puts the locale's AM/PM word in front of the hour.
 */
package com.lanretix.familysmile.mvno.timewatch;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.DateFormatSymbols;

/**
 * Hour text for time-block messages, in the device's 12- or 24-hour style. The minutes are added by
 * the message itself.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * @param hour 0-23
     * @return "22" in 24-hour style, "PM 10" in 12-hour style
     */
    public static String formatHour(Context context, int hour) {
        if (DateFormat.is24HourFormat(context)) {
            return String.valueOf(hour);
        }
        // DateFormatSymbols built without a locale uses the default locale, not one taken from the
        // context.
        String[] amPm = new DateFormatSymbols().getAmPmStrings();
        // Example: 0 gives AM 12, 12 gives PM 12 and 13 gives PM 1.
        int hour12 = hour % 12 == 0 ? 12 : hour % 12;
        return amPm[hour < 12 ? 0 : 1] + " " + hour12;
    }
}
