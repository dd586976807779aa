/*
 * Keeps the service's callState field current and routes each change. Ringing goes to the
 * incoming-number check and idle clears the call state. Off-hook is checked only when it was not
 * reached from ringing.
 */
package com.lanretix.familysmile.mvno.telwatch;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Passes call-state changes on to the telephone filtering service.
 */
final class PhoneListener extends PhoneStateListener {
    private final TelFilteringService service;

    PhoneListener(TelFilteringService service) {
        super();
        this.service = service;
    }

    @Override
    public void onCallStateChanged(int state, String number) {
        // The old state is read before it is overwritten because the off-hook branch depends on
        // it. Example: RINGING then OFFHOOK skips the check, while IDLE then OFFHOOK runs it.
        int previous = service.callState;
        service.callState = state;
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            TelFilteringService.handleIncomingNumber(service, number);
        } else if (state == TelephonyManager.CALL_STATE_IDLE) {
            TelFilteringService.clearCallState(service);
        } else if (previous != TelephonyManager.CALL_STATE_RINGING) {
            // An answered incoming call was already judged while it rang; this is a dialled call.
            TelFilteringService.checkCurrentCall(service);
        }
    }
}
