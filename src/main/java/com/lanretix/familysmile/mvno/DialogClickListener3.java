package com.lanretix.familysmile.mvno;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.lanretix.familysmile.mvno.appwatch.AppFilteringService;

import app.filter.RequestResult;
import app.filter.ServerSettings;
import util.DeviceUtils;

/**
 * Dialog handler whose fields change meaning with mode. Mode 0 reads an SslErrorHandler and a
 * WebView. Any other mode reads an AccountSetupHandler and two RequestResults.
 */
final class DialogClickListener3 implements DialogInterface.OnClickListener {

    public final int mode;
    final Object owner;
    final Object handler;
    final Object view;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any mode other than 0 runs the account setup completion path.
        switch (mode) {
            case 0:
                ((SslErrorHandler) handler).cancel();
                ((WebView) view).stopLoading();
                return;
            default:
                {
                    // データ消去
                    MainActivity.clearSessionState(((AccountSetupHandler) this.owner).activity);

                    FamilySmile smile = ((AccountSetupHandler) this.owner).activity.getAppInstance();
                    // Here handler supplies the server settings and view supplies the request
                    // list.
                    smile.updateServiceSettings(((AccountSetupHandler) this.owner).getSession().accountId,
                            ((AccountSetupHandler) this.owner).termId,
                            ((ServerSettings) ((RequestResult) this.handler).request).vegaHost,
                            ((RequestResult) this.view).requests,
                            ((AccountSetupHandler) this.owner).getSession().authKey);
                    smile.applySettings();

                    // 認証サービスをリセットする
                    Intent intent = new Intent(((AccountSetupHandler) this.owner).activity,
                            AuthenticationService.class);
                    intent.setAction("reset");
                    ((AccountSetupHandler) this.owner).activity.startService(intent);

                    // API15の場合はアプリフィルタリングサービスを起動する
                    if (Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ==
                            Build.VERSION.SDK_INT) {
                        Intent vpnCheck =
                                new Intent(((AccountSetupHandler) this.owner).activity.getApplicationContext(),
                                        AppFilteringService.class);
                        vpnCheck.setFlags(0x80);
                        ((AccountSetupHandler) this.owner).activity.startService(vpnCheck);
                    }


                    // WebIntentFilterActivityを有効にする
                    PackageManager pm = ((AccountSetupHandler) this.owner).activity.getPackageManager();
                    ComponentName component = new ComponentName(
                            ((AccountSetupHandler) this.owner).activity,
                            com.lanretix.familysmile.mvno.WebIntentFilterActivity.class
                    );

                    // The enabled state persists across restarts. DONT_KILL_APP keeps the running
                    // process alive while it changes.
                    pm.setComponentEnabledSetting(
                            component,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);

                    ((AccountSetupHandler) this.owner).activity.requestDeviceAdmin();

                    // The two checks are independent. Android 12 and later also pass the Nougat
                    // check, so both setups run there.
                    if (DeviceUtils.isAtLeastNougat()) {
                        FamilySmile.setupForNougat(((AccountSetupHandler) this.owner).activity.getApplicationContext());
                    }
                    if (DeviceUtils.isAtLeastS()) {
                        FamilySmile.setupForAndroid12(((AccountSetupHandler) this.owner).activity.getApplicationContext());
                    }
                }
        }
    }


    public DialogClickListener3(Object owner, Object handler, Object view, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.handler = handler;
        this.view = view;
    }
}
