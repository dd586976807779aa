/*
 * Closes the status picker, which leaves the caller with RESULT_CANCELED because no result was
 * set.
 */
package com.lanretix.familysmile.mvno;

import android.view.View;

/**
 * The status picker's cancel button: closes it without a result.
 */
final class CancelClickListener implements View.OnClickListener {
    private final TelephoneNumberStatusActivity activity;

    CancelClickListener(TelephoneNumberStatusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // No setResult call is made, so the caller gets RESULT_CANCELED and no data.
        activity.finish();
    }
}
