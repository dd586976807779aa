/*
 * Dialog click handler with two roles. In mode 0 it refuses an SSL certificate and stops the page,
 * the same steps as SslCancelLoadListener's cancel path. In every other mode it finishes account
 * setup: it clears the stored term id, applies the server's settings to the application, resets
 * the authentication service, enables link handling, requests device admin and registers receivers
 * that depend on the Android version. The three Object fields are cast according to mode, so
 * constructor arguments must match the mode they were built for.
 */
package com.lanretix.familysmile.mvno;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.lanretix.familysmile.mvno.appwatch.AppFilteringService;

import app.filter.AuthResponse;
import app.filter.ServerSettings;
import app.filter.SettingsResult;
import util.DeviceUtils;

/**
 * Dialog handler whose fields change meaning with mode. Mode 0 reads an SslErrorHandler and a
 * WebView. Any other mode reads a ServiceActionTask and two SettingsResults.
 */
final class SslCancelOrSetupListener implements DialogInterface.OnClickListener {

    /**
     * Only 0 selects the SSL role; every other value selects setup.
     */
    public final int mode;
    /**
     * A ServiceActionTask whose activity, payload and termId drive setup; mode 0 never reads it.
     */
    final Object owner;
    /**
     * On setup, cast to SettingsResult, and its request field is cast again to ServerSettings to
     * reach vegaHost.
     */
    final Object handler;
    final Object view;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any mode other than 0 runs the account setup completion path.
        switch (mode) {
            // The handler is cancelled first so the request does not go on, then the load is
            // stopped.
            case 0:
                ((SslErrorHandler) handler).cancel();
                ((WebView) view).stopLoading();
                // Returning here means mode 0 never reaches the setup steps.
                return;
            default:
                {
                    // データ消去
                    MainActivity.clearTermId(((ServiceActionTask) this.owner).activity);

                    // The application object is fetched once and used for both applySettings and
                    // clearAuthPending.
                    FamilySmile smile = ((ServiceActionTask) this.owner).activity.getFamilySmile();
                    // Here handler supplies the server settings and view supplies the request
                    // list.
                    smile.applySettings(((AuthResponse) ((ServiceActionTask) this.owner).payload).fsId,
                            ((ServiceActionTask) this.owner).termId,
                            ((ServerSettings) ((SettingsResult) this.handler).request).vegaHost,
                            ((SettingsResult) this.view).requests,
                            0);
                    // Runs only after applySettings has returned.
                    smile.clearAuthPending();

                    // 認証サービスをリセットする
                    Intent intent = new Intent(((ServiceActionTask) this.owner).activity,
                            AuthenticationService.class);
                    // The "reset" action tells AuthenticationService which job to do. The service
                    // is started here, not bound.
                    intent.setAction("reset");
                    ((ServiceActionTask) this.owner).activity.startService(intent);

                    // API15の場合はアプリフィルタリングサービスを起動する
                    if (Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ==
                            Build.VERSION.SDK_INT) {
                        Intent vpnCheck =
                                new Intent(((ServiceActionTask) this.owner).activity.getApplicationContext(),
                                        AppFilteringService.class);
                        // setFlags replaces every flag on the intent with this value.
                        // LoginErrorClickListener starts the same service with 0x10 instead.
                        vpnCheck.setFlags(0x80);
                        ((ServiceActionTask) this.owner).activity.startService(vpnCheck);
                    }


                    // WebIntentFilterActivityを有効にする
                    PackageManager pm = ((ServiceActionTask) this.owner).activity.getPackageManager();
                    // WebIntentFilterActivity forwards incoming links to MainActivity, so links
                    // from other apps reach the browser only once this component is enabled.
                    ComponentName component = new ComponentName(
                            ((ServiceActionTask) this.owner).activity,
                            com.lanretix.familysmile.mvno.WebIntentFilterActivity.class
                    );

                    // The enabled state persists across restarts. DONT_KILL_APP keeps the running
                    // process alive while it changes.
                    pm.setComponentEnabledSetting(
                            component,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);

                    ((ServiceActionTask) this.owner).activity.requestDeviceAdmin();

                    // The two checks are independent. Android 12 and later also pass the Nougat
                    // check, so both setups run there.
                    if (DeviceUtils.isAtLeastNougat()) {
                        FamilySmile.registerDataSaverReceiver(((ServiceActionTask) this.owner).activity.getApplicationContext());
                    }
                    // Checked separately from the Nougat test, with no else between them.
                    if (DeviceUtils.isAtLeastS()) {
                        FamilySmile.registerAlarmStateReceiver(((ServiceActionTask) this.owner).activity.getApplicationContext());
                    }
                }
        }
    }


    /**
     * Arguments come in the order owner, handler, view, mode, and their types depend on mode as
     * described above.
     */
    public SslCancelOrSetupListener(Object owner, Object handler, Object view, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.handler = handler;
        this.view = view;
    }
}
