/*
 * Handles the OK button of the admin login dialog: it hides the soft keyboard, then starts one of
 * two background login tasks, chosen by which input is visible. When the PIN field is visible, its
 * text goes to PinLoginTask; otherwise the login ID and password go to LoginTask in its
 * device-settings mode. Both tasks get the activity's ConnectivityManager and report back to the
 * same DeviceSettingsActivity.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 管理者認証ダイアログの「OK」ボタンの実装クラス。
 *
 */
final class AdminLoginClickListener implements DialogInterface.OnClickListener {
    final DeviceSettingsActivity activity;
    final EditText pinField;
    final EditText loginIdField;
    final EditText passwordField;

    AdminLoginClickListener(DeviceSettingsActivity activity, EditText pinField, EditText loginIdField, EditText passwordField) {
        this.activity = activity;
        this.pinField = pinField;
        this.loginIdField = loginIdField;
        this.passwordField = passwordField;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The focused view comes from the activity's dialog field; with nothing focused there is
        // no window token, so hiding the keyboard is skipped.
        View currentView = activity.dialog.getCurrentFocus();
        if (currentView != null) {
            inputMethodManager.hideSoftInputFromWindow(currentView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // A PIN field that is gone or invisible means ID-and-password login is used instead.
        if (pinField.getVisibility() == View.VISIBLE) {
            String pin = pinField.getText().toString();
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            new PinLoginTask(activity, connectivityManager, pin).execute(new Void[0]);
        } else {
            String loginId = loginIdField.getText().toString();
            String password = passwordField.getText().toString();
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            new LoginTask(activity, connectivityManager, loginId, password).execute(new Void[0]);
        }
    }
}
