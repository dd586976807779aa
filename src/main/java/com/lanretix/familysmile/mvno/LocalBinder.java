package com.lanretix.familysmile.mvno;

import android.os.Binder;

/**
 * Declares no members of its own beyond those inherited from Binder.
 */
public final class LocalBinder extends Binder {
}
