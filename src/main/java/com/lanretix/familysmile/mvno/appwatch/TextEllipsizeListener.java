/*
 * Limits an app name label to at most two lines after its first layout pass, once line counts are
 * known.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.os.Build;
import android.text.TextUtils;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.lanretix.familysmile.mvno.R;

final class TextEllipsizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final TextView textView;
    final AppListTask owner;

    @Override
    public final void onGlobalLayout() {
        // The listener removes itself first, so the work runs once per registration; below Jelly
        // Bean the older method name is required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        else {
            this.textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        float keptWidth = 0.0f;
        final TextView textView = this.textView;
        // A label of two or more lines fixes the app_name view at two lines.
        if (textView.getLineCount() >= 2) {
            ((TextView)textView.findViewById(R.id.app_name)).setLines(2);
        }
        if (textView.getLineCount() > 2) {
            // Example: a three-line label whose first two lines measure 180 and 170 px gets 350 px
            // of width, and the text is cut with an ellipsis at the end to fit that total.
            for (int i = 0; i < 2; ++i) {
                keptWidth += textView.getLayout().getLineMax(i);
            }
            textView.setText(TextUtils.ellipsize(textView.getText(), textView.getPaint(), keptWidth, TextUtils.TruncateAt.END));
        }
    }

    TextEllipsizeListener(final AppListTask owner, final TextView textView) {
        super();
        this.owner = owner;
        this.textView = textView;
    }
}
