package schedule;

import android.widget.Toast;

import com.lanretix.familysmile.mvno.R;

import util.DeviceUtils;

import java.util.Calendar;

final class BlockNoticeRunnable implements Runnable
{
    final ScheduleBlockManager manager;
    final StringBuilder message;
    final Calendar calendar;

    BlockNoticeRunnable(ScheduleBlockManager manager, Calendar calendar, StringBuilder message)
    {
        this.manager = manager;
        this.calendar = calendar;
        this.message = message;
    }

    @Override
    public final void run()
    {
        // The shown hour is the next hour, when the block begins. The
        // toast style depends on the API level. It is kept on the manager so cancelToast can
        // dismiss it.
        manager.toast = DeviceUtils.isAtLeastS() ? Toast.makeText(manager.context, manager.context.getString(R.string.time_block_notify, Integer.valueOf(calendar.get(Calendar.HOUR_OF_DAY) + 1), message), Toast.LENGTH_LONG) : DeviceUtils.isAtLeastR() ? DeviceUtils.makeHtmlToast(manager.context, manager.context.getString(R.string.time_block_notify, Integer.valueOf(calendar.get(Calendar.HOUR_OF_DAY) + 1), message)) : DeviceUtils.makeIconToast(manager.context, manager.context.getString(R.string.time_block_notify, Integer.valueOf(calendar.get(Calendar.HOUR_OF_DAY) + 1), message));
        manager.toast.show();
    }
}
