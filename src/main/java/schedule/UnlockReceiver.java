/*
 * Reacts to screen-on and user-present broadcasts. Once the keyguard no longer restricts input, it
 * runs the manager's upcoming-block check and unregisters itself. While the keyguard still
 * restricts input, it stays registered and waits for a later broadcast.
 */
package schedule;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class UnlockReceiver extends BroadcastReceiver
{
    final ScheduleBlockManager manager;

    UnlockReceiver(ScheduleBlockManager manager)
    {
        this.manager = manager;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent)
    {
        if (((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
            // do nothing.
        }
        else {
            manager.checkAndNotify();
            // Unregistering here makes each registerReceivers call lead to at most one check.
            context.unregisterReceiver(manager.unlockReceiver);
        }
    }
}
