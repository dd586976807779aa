/*
 * A LinearLayout that inflates R.layout.windows_new into itself when it is constructed.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

final class NewWindowView extends LinearLayout
{
    NewWindowView(final Context context) {
        super(context);
        View.inflate(context, R.layout.windows_new, this);
    }
}
