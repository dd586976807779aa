/*
 * Runs a background service that listens for call-state changes and ends calls that the
 * restriction rules say to block. onCreate registers the listener and arms a ten-second alarm
 * whose intent comes back through onStartCommand, which arms it again, so the service keeps
 * restarting itself. The static helpers take the service as an argument and share its context,
 * callState and currentNumber fields. handleIncomingNumber records and checks a new number,
 * checkCurrentCall checks the current call again, and clearCallState resets the state. All three
 * return at once until onCreate has set context.
 */
package com.lanretix.familysmile.mvno.telwatch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Pair;

import util.DeviceUtils;
import com.lanretix.familysmile.mvno.SettingsStore;
import com.lanretix.familysmile.mvno.CallRestriction;
import com.lanretix.familysmile.mvno.FamilySmile;
import com.lanretix.familysmile.mvno.NumberLists;

import java.util.regex.Pattern;

public class TelFilteringService extends Service {
   
    private PhoneStateListener phoneListener;
    TelephonyManager telephonyManager = null;
    TelecomManager telecomManager = null;
    /**
     * Compared with TelephonyManager.CALL_STATE_RINGING in checkCurrentCall to choose which number
     * is checked.
     */
    int callState;
    private BroadcastReceiver receiver = null;
    /**
     * The helpers use "0" both when no call is tracked and in place of a number that cannot be
     * used.
     */
    String currentNumber = "0";
    Context context = null;
    boolean running;

   
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    public TelFilteringService() {
        super();
        // Created once, so the same object is registered in onCreate and unregistered with
        // LISTEN_NONE in onDestroy.
        phoneListener = new PhoneListener(this);
    }

    @Override
    public void onCreate() {
        // Stopping here returns before telephonyManager is set, which is why onDestroy checks it
        // for null.
        if (SettingsStore.requireInstance().isKeyMissing() == true) {
            stopSelf();
            return;
        }
        scheduleAlarm();
        running = true;
        telephonyManager = (TelephonyManager) 
                getSystemService(Context.TELEPHONY_SERVICE);
        telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
        context = getApplicationContext();
        telephonyManager.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        if (telephonyManager != null) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        cancelAlarm();
        stopSelf();
    }
    
    private void scheduleAlarm() {
        AlarmManager scheduler = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(this, TelFilteringService.class);
        // Flag bit 4 makes onStartCommand call scheduleAlarm again, so on KitKat and later each
        // exact alarm arms the next one ten seconds later; older versions use one repeating alarm
        // instead.
        intent.setFlags(4); 
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so a new
        // schedule replaces the old one rather than adding a second.
        PendingIntent scheduleIntent = PendingIntent.getService(this, 0, intent, 
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if(DeviceUtils.isAtLeastKitKat() == true){
            scheduler.setExact(AlarmManager.ELAPSED_REALTIME, 
                    SystemClock.elapsedRealtime() + 1000 * 10, scheduleIntent);
        } else {
            scheduler.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime(), 1000 * 10, scheduleIntent);
        }
    }

    static void handleIncomingNumber(TelFilteringService service, String number) {
        if (service.context == null) {
            return;
        }
        // Numbers that are empty or contain letters are treated as "0"
        if (number == null || number.equals("")) {
            number = "0";
        } else if (Pattern.compile(".*[a-zA-Z].*").matcher(number).matches()) {
            number = "0";
        }
        // The number is recorded before the bypass and exemption return, so checkCurrentCall can
        // still use it while the phone is ringing.
        service.currentNumber = number;
        if (CallRestriction.isBypassed()
                || CallRestriction.isExempt(service.context, DeviceUtils.getDefaultPreferences(service.context))) {
            return;
        }
        // Only the boolean in first is used here, and it is passed on to shouldBlock.
        Pair pair = ((FamilySmile) service.context).getAppBlockPeriod();
        // A number on either list is never ended, whatever shouldBlock would return.
        if (!NumberLists.exemptNumbers.contains(number) && !NumberLists.serviceNumbers.contains(number)
                && CallRestriction.shouldBlock(service.context, number, ((Boolean) pair.first).booleanValue())) {
            // endCall can throw, for example a SecurityException when permission is missing; the
            // failure is only logged and the call goes on.
            try {
                service.telecomManager.endCall();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static void clearCallState(TelFilteringService service) {
        if (service.context == null) {
            return;
        }
        // Bypass lasts for one call: it is cleared here and the saved restriction state is
        // restored.
        if (CallRestriction.isBypassed()) {
            CallRestriction.setBypassed(false);
            CallRestriction.restore(service.context, DeviceUtils.getDefaultPreferences(service.context));
        }
        service.currentNumber = "0";
    }

    static void checkCurrentCall(TelFilteringService service) {
        if (service.context == null) {
            return;
        }
        // When ringing, bypass or exemption skips the
        // check; in any other state the check always runs on the last recorded number.
        if (!CallRestriction.isBypassed()
                && !CallRestriction.isExempt(service.context, DeviceUtils.getDefaultPreferences(service.context))
                || TelephonyManager.CALL_STATE_RINGING != service.callState) {
            // When the phone is not ringing, the number checked is
            // CallRestriction.getLastNumber(), which replaces what handleIncomingNumber stored.
            if (TelephonyManager.CALL_STATE_RINGING != service.callState) {
                service.currentNumber = CallRestriction.getLastNumber();
            }
            Pair pair = ((FamilySmile) service.context).getAppBlockPeriod();
            if (!NumberLists.exemptNumbers.contains(service.currentNumber)
                    && !NumberLists.serviceNumbers.contains(service.currentNumber)
                    && CallRestriction.shouldBlock(service.context, service.currentNumber,
                            ((Boolean) pair.first).booleanValue())) {
                try {
                    service.telecomManager.endCall();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Both branches reset currentNumber, so each check uses up the tracked number.
            service.currentNumber = "0";
        } else {
            service.currentNumber = "0";
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart can deliver a null intent, and then all flag handling is skipped.
        if(intent != null){
            // Each bit is tested on its own, so one intent can carry several commands, run in this
            // order: 1 resumes and reloads the schedule, 2 stops and cancels the alarm, 4 arms the
            // alarm again, 8 registers the listener again.
            int f = intent.getFlags();
            if((f & 1) == 1){
                running = true;
                resetFilter();
            }
            if((f & 2) == 2){
                running = false;
                cancelAlarm();
                resetFilter();
            }
            if((f & 4) == 4){
                // Below KitKat the repeating alarm set in scheduleAlarm fires again by itself, so
                // nothing is armed here.
                if(DeviceUtils.isAtLeastKitKat() == true){
                    scheduleAlarm();
                }
            }
            if((f & 8) == 8){
                if(telephonyManager != null){
                    telephonyManager.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
                }
            }
        }

        return START_STICKY;
    }

    private synchronized void resetFilter(){
        // The application context must be the FamilySmile application, otherwise the cast throws
        // ClassCastException.
        if(context != null){
            ((FamilySmile) context).reloadSchedule();
        }
    }

    private void cancelAlarm() {
        if(SettingsStore.requireInstance().isKeyMissing() != true){
            return;
        }
        AlarmManager scheduler = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Built like the intent in scheduleAlarm, with the same component and request code 0, so
        // that cancel finds the armed alarm.
        Intent intent = new Intent(this, TelFilteringService.class);
        intent.setFlags(4); 
        PendingIntent scheduleIntent = PendingIntent.getService(this, 0, intent, 
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        scheduler.cancel(scheduleIntent);
    }
}
