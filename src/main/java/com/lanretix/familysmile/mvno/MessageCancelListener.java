package com.lanretix.familysmile.mvno;

import android.content.DialogInterface;
import android.os.Message;

/**
 * Sends the held Message to its handler when the dialog is cancelled rather than answered.
 */
final class MessageCancelListener implements DialogInterface.OnCancelListener
{
    final Message message;
    
    MessageCancelListener(final Message message) {
        super();
        this.message = message;
    }
    
    public final void onCancel(final DialogInterface dialogInterface) {
        this.message.sendToTarget();
    }
}
