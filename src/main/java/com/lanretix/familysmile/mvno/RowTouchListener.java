/*
 * Touch listener attached to each status row of TelephoneNumberStatusActivity. It holds the row,
 * its label and the two colours the row normally shows. Pressing inverts those colours and lifting
 * or cancelling restores them, so any gesture that starts with a down ends with the normal colours
 * back.
 */
package com.lanretix.familysmile.mvno;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * Swaps a status row's background and text colours while it is pressed. The touch is not consumed,
 * so the row's click still fires.
 */
final class RowTouchListener implements View.OnTouchListener {
    private final TelephoneNumberStatusActivity activity;
    private final TableRow row;
    private final TextView text;
    /**
     * Normal row background, which becomes the text colour while the row is pressed.
     */
    private final int backColor;
    private final int textColor;

    RowTouchListener(TelephoneNumberStatusActivity activity, TableRow row, TextView text,
            int backColor, int textColor) {
        this.activity = activity;
        this.row = row;
        this.text = text;
        this.backColor = backColor;
        this.textColor = textColor;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Inverted: the row takes the text colour and the label takes the background
                // colour.
                row.setBackgroundColor(textColor);
                text.setTextColor(backColor);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                row.setBackgroundColor(backColor);
                text.setTextColor(textColor);
                break;
            // Moves and other actions keep the pressed colours, even when the finger slides off
            // the row.
            default:
                break;
        }
        return false;
    }
}
