/*
 * Works out, from weekly hour-by-hour schedules kept in shared preferences, when browser blocking
 * (type 1) and app blocking (type 2) begin and when to warn about it. loadSchedule fills a
 * ScheduleSettings holder that maps a Monday-first day index to a list of hours. isBlockedAt,
 * buildBlockGrid and findNextBlockTime answer hour queries, and findRecentBlock turns their
 * answers into notice moments five minutes before a block starts. scheduleBlockStart and
 * scheduleBlockNotify set exact alarms measured against server time in Asia/Tokyo, checkAndNotify
 * posts an immediate toast, and findBlockPeriod reports the span of the current block. The alarm
 * methods use the copy already loaded, so resetSchedule reloads before calling them.
 */
package schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Pair;
import android.widget.Toast;

import com.lanretix.familysmile.mvno.FamilySmile;
import com.lanretix.familysmile.mvno.R;
import com.lanretix.familysmile.mvno.appwatch.AppFilteringService;
import com.lanretix.familysmile.mvno.appwatch.FSAccessibilityService;
import com.lanretix.familysmile.mvno.timewatch.ScheduleBlockStartNotificationService;

import app.filter.ScheduleSettings;
import util.DeviceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public final class ScheduleBlockManager {
    /**
     * Several methods cast this to the app's application class to read license state and server
     * time, so it must be that instance.
     */
    Context context;
    private ScheduleSettings store = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the manager, and
     * BlockNoticeRunnable runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * This one instance is registered, unregistered and used as the lock, so registerReceivers and
     * UnlockReceiver always act on the same object.
     */
    final BroadcastReceiver unlockReceiver = new UnlockReceiver(this);
    /**
     * Set by BlockNoticeRunnable and cleared by cancelToast; it holds only the most recent notice.
     */
    Toast toast;

    public ScheduleBlockManager(Context context) {
        this.context = context;
        loadSchedule(context);
    }

    /**
     * Picks the service class the same way scheduleBlockStart does, so the cancel matches the
     * alarm that method set.
     */
    public final void stopServices() {
        DeviceUtils.cancelServiceAlarm(context, DeviceUtils.isAtLeastLollipop() ? FSAccessibilityService.class : AppFilteringService.class, "ACTION_START_SCHEDULE_BLOCK");
        DeviceUtils.cancelServiceAlarm(context, ScheduleBlockStartNotificationService.class, "ACTION_NOTIFY_SCHEDULE_BLOCK");
    }

    /**
     * Empties both in-memory maps and the whole preferences file; commit writes synchronously.
     */
    public final void clearSchedule(Context context) {
        this.store.browserSchedule.clear();
        this.store.appSchedule.clear();
        SharedPreferences.Editor edit = DeviceUtils.getPreferences(context, "SHARED_PREFS_SCHEDULE").edit();
        edit.clear();
        edit.commit();
    }

    public final void cancelToast() {
        Toast toast = this.toast;
        if (toast != null) {
            toast.cancel();
            this.toast = null;
        }
    }

    /**
     * Does nothing unless the license state is 3 and a server time base is known. Between :55 and
     * :59 it adds text for each type that is not blocked now and whose next block starts within
     * five minutes. Example: at 15:56 with an app block at 16:00, the notice moment 15:55 is not
     * after 15:56, so the app text is added. With a block at 17:00 the moment is 16:55 and nothing
     * is added.
     */
    public final void checkAndNotify() {
        if (3 != ((FamilySmile)this.context).getLicenseState() || ((FamilySmile)this.context).getServerTimeBase() <= 0L) {
            return;
        }
        reloadSchedule();
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        currentCal.setTimeInMillis(((FamilySmile)this.context).getServerTime());
        // Notices are only raised from :55 to :59 of an hour.
        if (currentCal.get(Calendar.MINUTE) < 55) {
            return;
        }
        StringBuilder message = new StringBuilder();
        // App (type 2) comes first, so a combined message reads app, then connector, then web.
        boolean isBlocked = isBlockedAt(2, currentCal);
        if (!isBlocked) {
            Calendar next = findNextBlockTime(2, currentCal, 1);
            if (next != null) {
                // The block start minus five minutes is the moment the warning becomes due.
                next.add(Calendar.MINUTE, -5);
                if (currentCal.compareTo(next) >= 0) {
                    message.append(this.context.getString(R.string.time_block_app));
                }
            }
        }
        if (!isBlockedAt(1, currentCal)) {
            Calendar next = findNextBlockTime(1, currentCal, 1);
            if (next != null) {
                next.add(Calendar.MINUTE, -5);
                if (currentCal.compareTo(next) >= 0) {
                    if (message.length() > 0) {
                        message.append(this.context.getString(R.string.time_block_connector));
                    }
                    message.append(this.context.getString(R.string.time_block_web));
                }
            }
        }
        if (message.length() > 0) {
            // The toast is built and shown on the Handler's thread. The builder is passed as is
            // and not copied.
            this.handler.post(new BlockNoticeRunnable(this, currentCal, message));
        }
    }

    /**
     * Unregistering first keeps the receiver from being registered twice. The exception thrown
     * when it is not registered is ignored. Since UnlockReceiver unregisters itself after one
     * check, each call arms a single check.
     */
    public final void registerReceivers(Context context) {
        synchronized(this.unlockReceiver) {
            try {
                context.unregisterReceiver(this.unlockReceiver);
            } catch (Exception e) {
            }
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            if (DeviceUtils.isAtLeastTiramisu()) {
                // RECEIVER_EXPORTED is passed explicitly on Android 13 and later.
                context.registerReceiver(this.unlockReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(this.unlockReceiver, intentFilter);
            }
        }
    }

    public final void reloadSchedule() {
        loadSchedule(this.context);
    }

    /**
     * Rereads the stored schedule, drops a shown notice and re-arms the block-start and notice
     * alarms.
     */
    public final void resetSchedule() {
        reloadSchedule();
        cancelToast();
        scheduleBlockStart();
        scheduleBlockNotify();
    }

    /**
     * Maps Calendar.DAY_OF_WEEK (SUNDAY=1 … SATURDAY=7) to a Monday-first index 0–6, so Monday
     * gives 0 and Sunday gives 6. Any other value gives -1.
     */
    public static int toWeekIndex(int day) {
        switch (day) {
            case 1: return 6;
            case 2: return 0;
            case 3: return 1;
            case 4: return 2;
            case 5: return 3;
            case 6: return 4;
            case 7: return 5;
            default: return -1;
        }
    }

    /**
     * Produces a 7×24 grid with 1 for each stored hour and 0 elsewhere. An empty or missing
     * schedule yields all zeros. Stored hours must be 0–23 or the array index throws.
     */
    private int[][] buildBlockGrid(int type) {
        int[][] grid = new int[7][24];
        Map schedule = scheduleFor(type);
        if (schedule == null || schedule.size() == 0) {
            return grid;
        }
        for (int day = 0; day < 7; day++) {
            List hours = (List)schedule.get(day);
            if (hours != null && hours.size() != 0) {
                for (Integer hour : (List<Integer>)hours) {
                    int h = hour.intValue();
                    grid[day][h] = 1;
                }
            }
        }
        return grid;
    }

    /**
     * Copies the time and zeroes every field below the given one. Example: 14:37:22.500 with MINUTE
     * gives 14:37:00.000, and with HOUR_OF_DAY gives 14:00:00.000. Unlisted fields reset to January 1.
     */
    private static Calendar truncateCalendar(Calendar calendar, int field) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        cal.setTimeInMillis(calendar.getTimeInMillis());
        cal.set(Calendar.MILLISECOND, 0);
        if (field == Calendar.SECOND) return cal;
        cal.set(Calendar.SECOND, 0);
        if (field == Calendar.MINUTE) return cal;
        cal.set(Calendar.MINUTE, 0);
        if (field == Calendar.HOUR_OF_DAY || field == Calendar.HOUR) return cal;
        cal.set(Calendar.HOUR_OF_DAY, 0);
        if (field == Calendar.DATE) return cal;
        cal.set(Calendar.DATE, 1);
        if (field == Calendar.MONTH) return cal;
        cal.set(Calendar.MONTH, 0);
        return cal;
    }

    /**
     * Type 1 selects the browser map and type 2 the app map. Type 0 throws a NullPointerException
     * and any other type returns null.
     */
    private Map scheduleFor(int type) {
        if (type == 0) { throw null; }
        int index = type - 1;
        if (index != 0) {
            if (index == 1) {
                return this.store.appSchedule;
            }
            return null;
        }
        return this.store.browserSchedule;
    }

    /**
     * Looks only at today's list for the calendar's day of week and checks whether its hour of day
     * is in it.
     */
    private boolean isBlockedAt(int type, Calendar cal) {
        int day = toWeekIndex(cal.get(Calendar.DAY_OF_WEEK));
        int[] table = new int[24];
        Map schedule = scheduleFor(type);
        if (schedule != null && schedule.size() != 0) {
            List list = (List)schedule.get(day);
            if (list != null) {
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    table[((Integer)it.next()).intValue()] = 1;
                }
            }
        }
        return table[cal.get(Calendar.HOUR_OF_DAY)] == 1;
    }

    /**
     * Returns the start of the first whole hour strictly after start whose grid value equals mode
     * (1 for blocked, 0 for unblocked). It returns null when the week has no change of state. A
     * null start means the current server time.
     */
    private Calendar findNextBlockTime(int type, Calendar start, int mode) {
        int[][] grid = buildBlockGrid(type);
        // A week with every hour set the same way has no transition to find.
        int allSame = grid[0][0];
        for (int[] row : grid) {
            for (int v : row) {
                if (allSame != v) { allSame = -1; break; }
            }
        }
        // When the grid holds both values, the search below must reach a matching hour within a
        // week, so the endless loop ends.
        if (allSame == -1) {
            if (start == null) {
                start = Calendar.getInstance();
                start.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                start.setTimeInMillis(((FamilySmile)this.context).getServerTime());
            }
            Calendar cursor = Calendar.getInstance();
            cursor.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            cursor.setTimeInMillis(start.getTimeInMillis());
            // Moving ahead one hour and then truncating skips the current hour. Example: Monday
            // 14:37 becomes 15:37, then 15:00. With blocks at 16 and 17 and mode 1, hour 15 is 0
            // and hour 16 matches, so the result is Monday 16:00.
            cursor.add(Calendar.HOUR_OF_DAY, 1);
            Calendar aligned = truncateCalendar(cursor, Calendar.HOUR_OF_DAY);
            int[][] grid2 = buildBlockGrid(type);
            while (true) {
                int day = toWeekIndex(aligned.get(Calendar.DAY_OF_WEEK));
                // Scans from the aligned hour to 23 on that weekday before moving to the next day.
                for (int h = aligned.get(Calendar.HOUR_OF_DAY); h < grid2[day].length; h++) {
                    if (mode == grid2[day][h]) {
                        aligned.set(Calendar.HOUR_OF_DAY, h);
                        return aligned;
                    }
                }
                // Truncating to DATE after adding a day restarts the scan at 00:00 of the
                // following day.
                aligned.add(Calendar.DATE, 1);
                aligned = truncateCalendar(aligned, Calendar.DATE);
            }
        }
        return null;
    }

    /**
     * Returns the next moment, five minutes before a block of this type starts, that is strictly
     * after cal, or null if the schedule never changes. If cal is inside a block, the search first
     * skips to the block's end so the block in progress is not counted.
     */
    private Calendar findRecentBlock(int type, Calendar cal) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        c.setTimeInMillis(cal.getTimeInMillis());
        if (isBlockedAt(type, c)) {
            c = findNextBlockTime(type, c, 0);
        }
        c = findNextBlockTime(type, c, 1);
        if (c == null) return null;
        c.add(Calendar.MINUTE, -5);
        // A notice moment at or before cal has already passed. Example: cal 15:55 with blocks at
        // 16 and 17 gives 15:55. Adding an hour gives 16:55, the block ends at 18:00, and the next
        // block start minus five minutes becomes the result.
        if (cal.compareTo(c) >= 0) {
            c.add(Calendar.HOUR_OF_DAY, 1);
            c = findNextBlockTime(type, c, 0);
            c = findNextBlockTime(type, c, 1);
            if (c == null) return null;
            c.add(Calendar.MINUTE, -5);
        }
        return c;
    }

    /**
     * Returns (TRUE, range) when the current hour of the given type is blocked. It returns (FALSE,
     * null) for license states 1, 2 or 4 or when the hour is not blocked. Both walks below need
     * each day's hours in ascending order. Example: Monday holds 22 and 23, Tuesday holds 0 and 1,
     * and the time is Monday 23:xx. The walks give a start of Monday 22 and an end of Tuesday 2,
     * so the range is (0, 22, 1, 2).
     */
    public final Pair findBlockPeriod(int type) {
        if (1 == ((FamilySmile)this.context).getLicenseState() || 2 == ((FamilySmile)this.context).getLicenseState() || 4 == ((FamilySmile)this.context).getLicenseState()) {
            return Pair.create(Boolean.FALSE, null);
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        long serverMsec = ((FamilySmile)this.context).getServerTime();
        // With no server time, the device clock is used.
        if (serverMsec == 0L) {
            serverMsec = System.currentTimeMillis();
        }
        cal.setTimeInMillis(serverMsec);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int day = toWeekIndex(cal.get(Calendar.DAY_OF_WEEK));
        Map schedule = scheduleFor(type);
        List targetList = (List)schedule.get(day);
        if (targetList == null) {
            return Pair.create(Boolean.FALSE, null);
        }
        TimeBlockRange result = null;
        for (int i = 0; i < targetList.size(); i++) {
            if (((Integer)targetList.get(i)).intValue() != hour) {
                continue;
            }
            // Walk backwards from the current hour, across earlier days, to the block's first hour.
            int startDay = day;
            // The backward walk steps down one hour and one index while they still match. If it
            // runs off the front of the list after matching hour 0, curH becomes -1 and the walk
            // continues from hour 23 of the previous day. If the run breaks first, curH holds the
            // earliest hour of the run.
            int scanH = (Integer)((List)schedule.get(day)).get(i);
            int idx = i;
            boolean wrapped = false;
            int curH;
            List list;
            while (true) {
                list = (List)schedule.get(startDay);
                if (list != null && list.size() != 0) {
                    int refH = scanH;
                    int refI = idx;
                    curH = -2;
                    while (true) {
                        // refH ≤ -1 here means the run reached hour 0. A shorter run keeps the
                        // earliest matched hour in curH.
                        if (refI < 0) {
                            if (-1 >= refH) {
                                curH = -1;
                            }
                            break;
                        }
                        if (((Integer)list.get(refI)).intValue() != refH) {
                            break;
                        } else {
                            curH = (Integer)list.get(refI);
                            refH--;
                            refI--;
                        }
                    }
                } else {
                    curH = -2;
                }
                // After a full lap back to today, the loop stops with curH still -1, which happens
                // when every hour of the week is blocked.
                if (-1 == curH) {
                    if (wrapped && day == startDay) { break; }
                    startDay--;
                    if (startDay < 0) {
                        startDay = 6;
                        wrapped = true;
                    }
                    list = (List)schedule.get(startDay);
                    if (list == null) {
                        idx = -1;
                        scanH = 23;
                    } else {
                        scanH = 23;
                        idx = list.size() - 1;
                    }
                } else if (-2 == curH) {
                    startDay = startDay == 6 ? 0 : startDay + 1;
                    curH = 0;
                }
                if (curH >= 0) break;
            }
            // Walk forwards from the current hour, across later days, to the hour the block ends.
            int endDay = day;
            list = (List)schedule.get(day);
            int scanH2 = (Integer)list.get(i);
            int idx2 = i;
            wrapped = false;
            int curH2;
            while (true) {
                list = (List)schedule.get(endDay);
                if (list != null && list.size() != 0) {
                    curH2 = scanH2;
                    int refI = idx2;
                    while (true) {
                        // Running off the end of the list after hour 23 makes curH2 24, which
                        // marks a run into the next day. Otherwise curH2 is the first unblocked
                        // hour, so the end hour is exclusive. Example: hours [14, 15] with current
                        // hour 14 give an end of 16.
                        if (refI >= list.size()) {
                            if (24 <= curH2) {
                                curH2 = -1;
                            }
                            break;
                        }
                        if (((Integer)list.get(refI)).intValue() != curH2) {
                            break;
                        } else {
                            curH2++;
                            refI++;
                        }
                    }
                } else {
                    curH2 = -2;
                }
                // The forward walk continues at index 0 and hour 0 of the next day, and stops
                // after one full lap.
                if (-1 == curH2) {
                    if (wrapped && day == endDay) { break; }
                    endDay++;
                    if (endDay > 6) {
                        endDay = 0;
                        wrapped = true;
                    }
                    list = (List)schedule.get(endDay);
                    scanH2 = 0;
                    idx2 = 0;
                } else if (-2 == curH2) {
                    curH2 = 0;
                }
                if (curH2 >= 0) break;
            }
            // Each list entry equal to the current hour overwrites the result, so a repeated hour
            // keeps the last one found.
            result = new TimeBlockRange(startDay, curH, endDay, curH2);
        }
        if (result != null) {
            return Pair.create(Boolean.TRUE, result);
        }
        return Pair.create(Boolean.FALSE, null);
    }

    /**
     * Uses the same Monday-first index as toWeekIndex and returns "?" for any other value.
     */
    public static String getDayName(Context context, int day) {
        int res;
        switch (day) {
            case 0: res = R.string.mon; break;
            case 1: res = R.string.tue; break;
            case 2: res = R.string.wed; break;
            case 3: res = R.string.thu; break;
            case 4: res = R.string.fri; break;
            case 5: res = R.string.sat; break;
            case 6: res = R.string.sun; break;
            default: return "?";
        }
        return context.getString(res);
    }

    /**
     * Turns a trigger time on the server clock into elapsed-realtime time, so changes to the
     * device wall clock do not move the alarm. Example: a trigger at 16:55:00 with server time
     * 16:50:00 gives jdiff 300000, and the alarm fires 300000 ms after the current elapsed time.
     * Without exact-alarm permission nothing is scheduled.
     */
    private void setAlarm(long triggerTime, PendingIntent pendingIntent) {
        if (!DeviceUtils.canScheduleExactAlarms(this.context)) {
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        cal.setTimeInMillis(((FamilySmile)this.context).getServerTime());
        long jdiff = triggerTime - cal.getTimeInMillis();
        long elapsed = SystemClock.elapsedRealtime();
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        if (DeviceUtils.isAtLeastKitKat()) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsed + jdiff, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsed + jdiff, pendingIntent);
        }
    }

    /**
     * Arms an alarm for the start of the next app block (type 2). If an app block is running now,
     * it searches from that block's end so the running block is not scheduled again. Unless the
     * license state is 3 and a server time base exists, it cancels instead.
     */
    public final void scheduleBlockStart() {
        Class cls = DeviceUtils.isAtLeastLollipop() ? FSAccessibilityService.class : AppFilteringService.class;
        if (3 != ((FamilySmile)this.context).getLicenseState()) {
            DeviceUtils.cancelServiceAlarm(this.context, cls, "ACTION_START_SCHEDULE_BLOCK");
        } else if (((FamilySmile)this.context).getServerTimeBase() <= 0L) {
            DeviceUtils.cancelServiceAlarm(this.context, cls, "ACTION_START_SCHEDULE_BLOCK");
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
            cal.setTimeInMillis(((FamilySmile)this.context).getServerTime());
            boolean blocked = isBlockedAt(2, cal);
            Calendar next = null;
            if (blocked) {
                next = findNextBlockTime(2, null, 0);
            }
            // When next is null the search starts from the current server time.
            next = findNextBlockTime(2, next, 1);
            if (next == null) {
                DeviceUtils.cancelServiceAlarm(this.context, cls, "ACTION_START_SCHEDULE_BLOCK");
            } else {
                Intent intent = new Intent(this.context, cls);
                intent.setAction("ACTION_START_SCHEDULE_BLOCK");
                if (DeviceUtils.isAtLeastLollipop()) {
                    intent.setFlags(1);
                } else {
                    intent.setFlags(64);
                }
                // FLAG_IMMUTABLE is added from Android 12, which requires a mutability flag. Request
                // code 0 with the same action replaces any earlier alarm.
                int flags = DeviceUtils.isAtLeastS() ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT;
                PendingIntent pi = PendingIntent.getService(this.context, 0, intent, flags);
                setAlarm(next.getTimeInMillis(), pi);
            }
        }
    }

    /**
     * Sets one alarm for the earliest upcoming notice moment of the app and browser schedules.
     * When both fall on the same minute, their texts are joined.
     */
    public final void scheduleBlockNotify() {
        Class cls = ScheduleBlockStartNotificationService.class;
        if (3 != ((FamilySmile)this.context).getLicenseState()) {
            DeviceUtils.cancelServiceAlarm(this.context, cls, "ACTION_NOTIFY_SCHEDULE_BLOCK");
            return;
        }
        if (((FamilySmile)this.context).getServerTimeBase() <= 0L) {
            DeviceUtils.cancelServiceAlarm(this.context, cls, "ACTION_NOTIFY_SCHEDULE_BLOCK");
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        cal.setTimeInMillis(((FamilySmile)this.context).getServerTime());
        // Seconds are dropped so a check exactly at :55 compares equal to the notice moment and
        // moves on to the next notice.
        cal = truncateCalendar(cal, Calendar.MINUTE);
        String reason = null;
        Calendar appRecent = findRecentBlock(2, cal);
        int noticeHour = 0;
        // Epoch milliseconds.
        long noticeTime = 0L;
        if (appRecent != null) {
            reason = this.context.getString(R.string.time_block_app);
            // Notice moments fall at :55, so adding one gives the hour the block begins, as the
            // toast in BlockNoticeRunnable also does.
            noticeHour = appRecent.get(Calendar.HOUR_OF_DAY) + 1;
            noticeTime = appRecent.getTimeInMillis();
        }
        cal = findRecentBlock(1, cal);
        if (cal != null) {
            // A positive diff means the browser notice comes first. Zero means both are due
            // together.
            long diff = noticeTime - cal.getTimeInMillis();
            if (diff == 0L) {
                reason = new StringBuilder(reason).append(this.context.getString(R.string.time_block_connector)).append(this.context.getString(R.string.time_block_web)).toString();
            } else if (noticeTime == 0L || diff > 0L) {
                reason = this.context.getString(R.string.time_block_web);
                noticeHour = cal.get(Calendar.HOUR_OF_DAY) + 1;
                noticeTime = cal.getTimeInMillis();
            }
        }
        // Neither schedule has an upcoming block, so any pending notice alarm is removed.
        if (reason == null) {
            DeviceUtils.cancelServiceAlarm(this.context, ScheduleBlockStartNotificationService.class, "ACTION_NOTIFY_SCHEDULE_BLOCK");
            return;
        }
        Intent intent = new Intent(this.context, ScheduleBlockStartNotificationService.class);
        intent.setAction("ACTION_NOTIFY_SCHEDULE_BLOCK");
        intent.putExtra("message", this.context.getString(R.string.time_block_notify, noticeHour, reason));
        int flags = DeviceUtils.isAtLeastS() ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT;
        PendingIntent pi = PendingIntent.getService(this.context, 0, intent, flags);
        setAlarm(noticeTime, pi);
    }

    /**
     * Reuses the same ScheduleSettings instance and clears its maps before refilling, so every
     * load replaces the previous data. Keys take the form browser_block_week_N or
     * appli_block_week_N for N from 0 to 6. Other keys are ignored.
     */
    private ScheduleSettings loadSchedule(Context context) {
        if (this.store == null) {
            this.store = new ScheduleSettings();
        }
        Map<String, ?> scheduleMap = DeviceUtils.getPreferences(context, "SHARED_PREFS_SCHEDULE").getAll();
        this.store.browserSchedule.clear();
        this.store.appSchedule.clear();
        if (scheduleMap.size() < 0) {
            return this.store;
        }
        for (Map.Entry entry : scheduleMap.entrySet()) {
            for (Integer dayIdx = 0; dayIdx < 7; dayIdx++) {
                String browserKey = "browser_block_week_" + dayIdx;
                String appKey = "appli_block_week_" + dayIdx;
                if (((String)entry.getKey()).equals(browserKey) || ((String)entry.getKey()).equals(appKey)) {
                    // The value is read as comma-separated hours, and entries that do not parse
                    // are dropped. Example: "16,x,17" becomes [16, 17]. The order is kept as
                    // stored, and findBlockPeriod relies on ascending order.
                    List hours = new ArrayList(Arrays.asList(entry.getValue().toString().split(",")));
                    List<Integer> hourList = new ArrayList<>();
                    for (String hourStr : (List<String>)hours) {
                        try {
                            hourList.add(Integer.parseInt(hourStr));
                        } catch (Exception e) {
                        }
                    }
                    Map targetMap;
                    if (((String)entry.getKey()).equals(browserKey)) {
                        targetMap = this.store.browserSchedule;
                    } else {
                        if (!((String)entry.getKey()).equals(appKey)) continue;
                        targetMap = this.store.appSchedule;
                    }
                    // Keys are Integer day indexes, matching the autoboxed int lookups in the
                    // query methods.
                    targetMap.put(dayIdx, hourList);
                }
            }
        }
        return this.store;
    }
}
