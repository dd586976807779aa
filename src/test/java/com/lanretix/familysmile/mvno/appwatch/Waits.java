/*
 * Polls a condition while draining the main looper, up to 500 tries 20 ms apart (about 10 s plus
 * looper time), and fails the test if it never holds.
 */
package com.lanretix.familysmile.mvno.appwatch;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Test helper: waits for background work while the main looper runs. */
public final class Waits {
    private Waits() {
    }

    public static void until(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is kept set, and polling goes on rather than ending early.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
    }
}
