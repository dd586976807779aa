/*
 * Dialog button handler with two behaviours chosen by mode.
 */
package com.lanretix.familysmile.mvno;

import android.content.DialogInterface;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

final class RetryClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    final Object owner;
    final Object target;
    
    public RetryClickListener(Object owner, Object target, int mode) {
        super();
        this.mode = mode;
        this.owner = owner;
        this.target = target;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
        	    // Any mode other than 0 treats target as a Message and sends it to its handler.
        	    default:
	        ((Message) target).sendToTarget();
	        break;
	    
        	case 0:
        	    ((WebView) target).reload();             
                ProgressBar progress = ( (ProgressBar) ((PrivacyPolicyWebViewClient) this.owner).activity.findViewById(R.id.privacy_policy_progress));
                progress.setVisibility(View.VISIBLE);
                progress.setIndeterminate(true);
        }
    }
}
