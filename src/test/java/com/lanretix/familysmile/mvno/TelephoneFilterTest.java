/*
 * Tests call filtering on a licensed app: the settings switch, the number list built from a fake
 * address book, the ordered NEW_OUTGOING_CALL broadcast, and incoming calls driven through the
 * TelephonyManager shadow. It also covers the alarm chain that keeps TelFilteringService running.
 * Number lists are stored as newline-terminated digits under "tel_list" in named preference files,
 * which saveList and savedList write and read directly. A custom TelecomManager shadow counts
 * endCall calls. setUp resets that count and the CallRestriction bypass flag because both are
 * static state that outlives a test.
 */
package com.lanretix.familysmile.mvno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.familysmile.mvno.telwatch.TelFilteringService;
import com.lanretix.familysmile.mvno.timewatch.TimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import util.DeviceUtils;

/** The telephone number filter: settings, number list, outgoing and incoming calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TelephoneFilterTest.EndCallShadow.class)
public class TelephoneFilterTest {
    /** Counts the calls the app ends (the platform shadow keeps no record). */
    @Implements(TelecomManager.class)
    public static class EndCallShadow extends ShadowTelecomManager {
        /**
         * Static so the shadow instance and the test share one count; setUp puts it back to zero.
         */
        static int ended;

        @Implementation
        @Override
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    /** The address book. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query gets the same two rows, whatever the URI or selection. Each row holds a
            // name and then a number, so the app's projection must have exactly two columns, or
            // addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"Grandma", "090-1111-2222"});
            cursor.addRow(new Object[] {"Shop", "03-3333-4444"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private FamilySmile app;

    @Before
    public void setUp() {
        app = TestState.licensed();
        // The count is static, and Robolectric keeps statics from test to test.
        EndCallShadow.ended = 0;
        // The bypass flag is static too, and outgoingCallsFollowTheListsAndTheAppTimeBlock leaves
        // it set.
        CallRestriction.setBypassed(false);
        // Forgets the services recorded by licensed()'s restart, so the settings test reads only
        // the starts its own taps cause.
        shadowOf(app).clearStartedServices();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void saveList(String list, String numbers) {
        // Writes a list straight into its preference file under "tel_list", without going through
        // the list screen.
        DeviceUtils.getPreferences(app, list).edit().putString("tel_list", numbers).commit();
    }

    private String savedList(String list) {
        return DeviceUtils.getPreferences(app, list).getString("tel_list", "");
    }

    private static void tap(PreferenceScreen screen, String key) {
        ListAdapter rows = screen.getRootAdapter();
        // Unlike the SettingsActivityTest helper, this one stops at the adapter's end and fails
        // naming the missing key.
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                screen.onItemClick(null, null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    @Test
    public void settingsSwitchIsStoredForTheReceiverAndOpensTheList() {
        TelephoneNumbersSettingActivity a = Robolectric.setupActivity(TelephoneNumbersSettingActivity.class);
        // Opening the screen starts a service with flags 8. Each switch tap then starts
        // TelFilteringService again, with flags 1 when turned on and 2 when turned off.
        assertEquals(8, shadowOf(app).getNextStartedService().getFlags());

        tap(a.getPreferenceScreen(), "tel_filtering_setting");
        assertTrue(DeviceUtils.getDefaultPreferences(app).getBoolean("tel_filtering", false));
        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals(TelFilteringService.class.getName(), resume.getComponent().getClassName());
        assertEquals(1, resume.getFlags());
        tap(a.getPreferenceScreen(), "tel_filtering_setting");
        assertFalse(DeviceUtils.getDefaultPreferences(app).getBoolean("tel_filtering", true));
        assertEquals(2, shadowOf(app).getNextStartedService().getFlags());

        tap(a.getPreferenceScreen(), "tel_filtering_details");
        ShadowActivity.IntentForResult list = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(TelephoneNumbersListActivity.class.getName(), list.intent.getComponent().getClassName());
        assertEquals(4567, list.requestCode);
    }

    private TelephoneNumbersListActivity openList() throws InterruptedException {
        TelephoneNumbersListActivity list = Robolectric.setupActivity(TelephoneNumbersListActivity.class);
        // The list loads off the main thread. This polls up to 200 times, about two seconds,
        // sleeping 10 ms and draining the main looper each time so the posted result can set the
        // adapter.
        for (int i = 0; i < 200 && list.adapter == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(list.loadingDialog.isShowing());
        return list;
    }

    private static String statusText(TelephoneNumbersListActivity list, int position) {
        ListView view = (ListView) list.findViewById(R.id.tel_list_view);
        // Builds a fresh row view at the position and reads its status text, so it reflects the
        // adapter's current status without any drawing.
        return ((TextView) view.getAdapter().getView(position, null, view).findViewById(R.id.tel_item_status))
                .getText().toString();
    }

    @Test
    public void numberListShowsPicksAndSavesStatuses() throws Exception {
        // Registers the fake address book under the contacts authority, so the list shows Grandma
        // at position 0 and Shop at position 1.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        // Grandma's "090-1111-2222" is stored as digits only, so she shows as always allowed,
        // while Shop, in no list, shows as always blocked.
        saveList("tel_always_allow_list", "09011112222\n");
        TelephoneNumbersListActivity list = openList();
        assertEquals(2, list.adapter.getCount());
        assertEquals("Always allow", statusText(list, 0));
        assertEquals("Always block", statusText(list, 1));

        // the status picker for "Shop": cancel leaves it, a row picks "block in the time block"
        ListView view = (ListView) list.findViewById(R.id.tel_list_view);
        view.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        // Tapping a row opens the status picker for a result with request code 12345, with the
        // entry's name as title and its current status selected.
        assertEquals(12345, pick.requestCode);
        TelephoneNumberStatusActivity status =
                Robolectric.buildActivity(TelephoneNumberStatusActivity.class, pick.intent).setup().get();
        assertEquals("Shop", status.getTitle().toString());
        assertTrue(status.findViewById(R.id.rule_always_block).isSelected());
        status.findViewById(R.id.cancel).performClick();
        assertTrue(status.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(status).getResultCode());

        // The picker finished after cancel, so a new one is built from the same intent for the
        // second try.
        status = Robolectric.buildActivity(TelephoneNumberStatusActivity.class, pick.intent).setup().get();
        status.findViewById(R.id.rule_in_time_block).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(status).getResultCode());
        // The picker's result intent is handed to the list through the shadow, the way the
        // platform returns it.
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(status).getResultIntent());
        assertEquals("Block in the time block", statusText(list, 1));

        // Back with the change asks first; OK saves and closes
        assertFalse(list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.tel_list_save_dialog_message), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("09011112222\n", savedList("tel_always_allow_list"));
        // The time-block choice stores Shop, as digits, in tel_allow_list, while Grandma stays in
        // tel_always_allow_list.
        assertEquals("0333334444\n", savedList("tel_allow_list"));
        assertEquals(app.getString(R.string.tel_list_save_complete), ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());

        // reopened: the saved statuses come back; "all block" and Save empty both lists
        list = openList();
        // Status 1 at Shop's row is the time-block choice saved above, read back from storage.
        assertEquals(1, list.adapter.getStatus(1));
        list.findViewById(R.id.tel_list_all_always_block).performClick();
        assertEquals("Always block", statusText(list, 0));
        // Save asks for no confirmation: it writes at once and closes. With every entry set to
        // always block, neither list keeps a number.
        list.findViewById(R.id.tel_list_button_save).performClick();
        assertEquals("", savedList("tel_always_allow_list"));
        assertEquals("", savedList("tel_allow_list"));
        assertTrue(list.isFinishing());
    }

    /** Dials a number: the ordered broadcast's final result data is what the phone then calls. */
    private String dial(String number) {
        // A one-element array lets the anonymous receiver write the result; "unset" remains only
        // if the final receiver never runs.
        final String[] result = {"unset"};
        BroadcastReceiver last = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultData();
            }
        };
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        // The number is both the extra and the initial result data. When a call is blocked, the
        // final receiver reads null as the result data, and dial returns it.
        app.sendOrderedBroadcast(call, null, last, null, Activity.RESULT_OK, number, null);
        idle();
        return result[0];
    }

    @Test
    public void outgoingCallsFollowTheListsAndTheAppTimeBlock() {
        saveList("tel_always_allow_list", "0311112222\n");
        saveList("tel_allow_list", "0455556666\n");
        // An empty schedule leaves no app time block in force, so only the lists and the switch
        // decide.
        DeviceUtils.getPreferences(app, "SHARED_PREFS_SCHEDULE").edit().clear().commit();
        app.reloadSchedule();
        int toasts = ShadowToast.shownToastCount();
        assertEquals("09099998888", dial("09099998888"));
        assertEquals(toasts, ShadowToast.shownToastCount());

        DeviceUtils.setDefaultBoolean(app, "tel_filtering", true);
        assertNull(dial("09099998888"));
        assertEquals(app.getString(R.string.outgoing_call_block_message), ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        assertEquals("0311112222", dial("0311112222"));
        assertEquals("0455556666", dial("0455556666"));
        // "110" goes through even though it is in no list, and no call that goes through shows a
        // toast.
        assertEquals("110", dial("110"));
        assertEquals(toasts, ShadowToast.shownToastCount());
        // After these dials the bypass flag is set; the incoming-call test shows it cleared once a
        // dialled emergency call ends.
        assertTrue(CallRestriction.isBypassed());

        // during the app time block the time-block numbers are stopped too, with the block's hours
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // Maps Calendar's Sunday 1 to Saturday 7 onto 0 to 6 with Monday first: Monday (2) gives 7
        // % 7 = 0, and Sunday (1) gives 6.
        int day = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // The stored value is the hour as text, for example "14" for a block from 14:00 to 15:00.
        DeviceUtils.getPreferences(app, "SHARED_PREFS_SCHEDULE").edit()
                .putString("appli_block_week_" + day, String.valueOf(hour)).commit();
        app.reloadSchedule();
        assertNull(dial("0455556666"));
        // The message gives the block's start and end hours with minutes 0. The end wraps through
        // % 24, so a block at hour 23 ends at 0.
        assertEquals(app.getString(R.string.tel_in_time_block_message, TimeFormatter.formatHour(app, hour), 0,
                TimeFormatter.formatHour(app, (hour + 1) % 24), 0), ShadowToast.getTextOfLatestToast());
        assertEquals("0311112222", dial("0311112222"));
    }

    @Test
    public void blockedIncomingCallsAreEndedAndCallBacksAfterAnEmergencyCallRing() {
        saveList("tel_always_allow_list", "0311112222\n");
        DeviceUtils.setDefaultBoolean(app, "tel_filtering", true);
        // The filtering service is created so that the call-state changes below reach it.
        Robolectric.buildService(TelFilteringService.class).create();
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));

        // While filtering is on, an unlisted number that rings is ended at once.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "090-9999-8888");
        assertEquals(1, EndCallShadow.ended);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // an allowed call, answered, is not ended by the check for dialled calls (last dialled: not allowed)
        CallRestriction.setOutgoingNumber("0399990000");
        // Hyphens are ignored in the match: "03-1111-2222" equals the listed "0311112222".
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "03-1111-2222");
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "119");
        assertEquals(1, EndCallShadow.ended);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);

        // an emergency call, then its call back from an unlisted number rings through
        assertEquals("110", dial("110"));
        // Going off hook and back to idle ends the emergency call and clears the bypass flag, yet
        // the unlisted call back that follows is not ended, so the count stays 1.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertFalse(CallRestriction.isBypassed());
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "090-9999-8888");
        assertEquals(1, EndCallShadow.ended);
    }

    private static Intent command(int flags) {
        // The flags field carries the command: the alarm's saved intent has 4, and 2 is the stop
        // command.
        return new Intent().setFlags(flags);
    }

    @Test
    public void alarmChainKeepsTheServiceUntilTheLicenceIsGone() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ServiceController<TelFilteringService> service = Robolectric.buildService(TelFilteringService.class).create();
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        // The first alarm fires 10,000 ms after creation on the elapsed-realtime clock, and its
        // saved intent carries flags 4.
        assertEquals(SystemClock.elapsedRealtime() + 10000, first.triggerAtTime);
        assertEquals(4, shadowOf(first.operation).getSavedIntent().getFlags());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // Replays the alarm's command after the 10 s have passed; the startId counts up through 2,
        // 3 and 4 across the commands. Handling it schedules the next alarm 10 s later, so the
        // chain continues.
        service.withIntent(command(4)).startCommand(0, 2);
        assertEquals(SystemClock.elapsedRealtime() + 10000, alarms.peekNextScheduledAlarm().triggerAtTime);

        // stop while licensed: the alarm stays and restarts the service
        service.withIntent(command(2)).startCommand(0, 3);
        assertNotNull(alarms.peekNextScheduledAlarm());
        // after the licence wipe the stop command ends the chain
        SettingsStore.requireInstance().clearAll();
        service.withIntent(command(2)).startCommand(0, 4);
        assertNull(alarms.peekNextScheduledAlarm());
        // and an unlicensed start stops at once
        TelFilteringService again = Robolectric.buildService(TelFilteringService.class).create().get();
        // Without a licence, the new service stops itself during create and schedules no alarm.
        assertTrue(shadowOf(again).isStoppedBySelf());
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
