package com.lanretix.familysmile.mvno;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;

import com.lanretix.familysmile.mvno.downloads.DownloadsServiceV11;

/**
 * type decides what target must be: 0 a Message to send, 1 an SslErrorHandler to proceed, 2 an
 * Intent whose item_id goes to the download service for cancelling. Any other type expects an
 * HttpAuthHandler to cancel, after which the stored auth state is cleared.
 */
final class DialogActionListener implements DialogInterface.OnClickListener
{
    public final int    type;
    final MainActivity  activity;
    final Object        target;
    
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        switch (this.type) {
            default:
                ((HttpAuthHandler)this.target).cancel();
                MainActivity.clearHttpAuthHandler(this.activity);
                MainActivity.clearAuthHost(this.activity);
                MainActivity.clearHttpAuthDialog(this.activity);
                MainActivity.clearAuthRealm(this.activity);
                return;
            case 0:
                ((Message)this.target).sendToTarget();
                return;
            case 1:
                ((SslErrorHandler)this.target).proceed();
                return;
            case 2:
                final Intent service = new Intent(this.activity, DownloadsServiceV11.class);
                service.putExtra("action", "jp.netstar.familysmile.downloads.DownloadsServiceV11.ACTION_CANCEL_DOWNLOAD");
                // A missing item_id is sent as 0.
                service.putExtra("item_id", ((Intent)this.target).getIntExtra("item_id", 0));
                this.activity.startService(service);
        }
    }
    
    public DialogActionListener(final MainActivity activity, final Object target, final int type) {
        super();
        this.type = type;
        this.activity = activity;
        this.target = target;
    }
}
