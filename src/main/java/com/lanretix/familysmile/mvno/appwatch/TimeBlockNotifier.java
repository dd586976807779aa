/*
 * A background thread that keeps reopening the block screen for one package while a block is
 * showing. It is built with the package and a pair whose first value decides whether the time
 * window held in the second value is passed along.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import schedule.TimeBlockRange;

/**
 * ブロック画面を表示し続けるスレッド
 *
 */
final class TimeBlockNotifier extends Thread {
    final FSAccessibilityService service;

    private String pkg;
    private Pair<Boolean, TimeBlockRange> timeBlock;

    public TimeBlockNotifier(FSAccessibilityService service, String pkg, Pair<Boolean, TimeBlockRange> timeBlock) {
        super();

        this.service = service;
        this.pkg = pkg;
        this.timeBlock = timeBlock;
    }

    /**
     * Relaunches the block screen every 500 ms while FSAccessibilityService.blockShown stays true,
     * checking the flag after each sleep. Clearing that flag or interrupting the thread ends it.
     */
    @Override
    public final void run() {
        while (true) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }

            if (!FSAccessibilityService.blockShown) {
                return;
            }

            Intent activityIntent = new Intent(service.getApplicationContext(), AppWatchBlockActivity.class);
            // NEW_TASK is needed because the activity is started from a service context, not from
            // an activity.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityIntent.putExtra("pkg", pkg);
            // The four window values go in one Bundle under "EXTRA_IN_TIME_BLOCK_MESSAGE"; when
            // first is false no bundle is added and second is never read.
            if (timeBlock.first) {
                Bundle bundle = new Bundle();
                bundle.putInt("start_week", timeBlock.second.startWeek);
                bundle.putInt("start_hour", timeBlock.second.startHour);
                bundle.putInt("end_week", timeBlock.second.endWeek);
                bundle.putInt("end_hour", timeBlock.second.endHour);
                activityIntent.putExtra("EXTRA_IN_TIME_BLOCK_MESSAGE", bundle);
            }
            service.startActivity(activityIntent);
        }
    }
}
