/*
 * Click listener created for each status row with that row's status value. On a tap it returns the
 * status together with the activity's current position, then closes the picker.
 */
package com.lanretix.familysmile.mvno;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * A status row of the status picker: returns the picked status for the list position.
 */
final class RuleClickListener implements View.OnClickListener {
    private final TelephoneNumberStatusActivity activity;
    private final int status;

    RuleClickListener(TelephoneNumberStatusActivity activity, int status) {
        this.activity = activity;
        this.status = status;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("tel_status", status);
        // The position is read from the activity at click time, not captured when the listener was
        // built.
        bundle.putInt("tel_position", activity.position);
        // Both ints travel inside one Bundle under "tel_info", so the receiver must read that
        // extra first and then the two keys.
        intent.putExtra("tel_info", bundle);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
