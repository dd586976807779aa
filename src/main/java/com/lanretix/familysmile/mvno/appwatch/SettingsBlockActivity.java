/*
 * Block screen shown over protected settings that asks for credentials. Its layout depends on
 * whether a license key is stored. With a key, an admin ID and password go to LoginTask along with
 * the affiliate key; without one, a temporary password goes to AdminLoginTask. A showing dialog is
 * dismissed on save and recreated on restore from saved flags, and leaving the screen finishes it.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.lanretix.familysmile.mvno.R;
import com.lanretix.familysmile.mvno.SettingsStore;

public class SettingsBlockActivity extends AppWatchBlockActivity implements View.OnClickListener {

    ConnectivityManager connectivityManager;
    ProgressDialog progressDialog = null;
    private AlertDialog alertDialog = null;
    private String alertMessage;

    @Override
    protected void refreshView() {
        // The same non-empty-key check picks both the layout and the button, so the button looked
        // up always exists in the loaded layout.
        int layoutId = SettingsStore.requireInstance().getLicenseKey().length() != 0 ? R.layout.block_deviceadmin_regd : R.layout.block_deviceadmin_temp;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(layoutId);
        Button button = (Button) findViewById(SettingsStore.requireInstance().getLicenseKey().length() != 0 ? R.id.button_check_admin_password : R.id.button_checkpassword);
        button.setOnClickListener(this);
    }

    @Override
    public void onUserLeaveHint() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog.dismiss();
        }
        progressDialog = null;
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.cancel();
            alertDialog.dismiss();
        }
        alertDialog = null;
        finish();
    }

    @Override
    public void onBackPressed() {
        // Before finishing on back, AppFilteringService is started with flags 16.
        Intent intent = new Intent(this,AppFilteringService.class);
        intent.setFlags(16);
        startService(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        boolean showProgress = savedInstanceState.getBoolean("device_admin_resume_progress", false);
        savedInstanceState.putBoolean("device_admin_resume_progress", false);
        if (showProgress) {
            progressDialog = ProgressDialog.show(this,
                    getApplicationContext().getString(R.string.app_name),
                    getApplicationContext().getString(R.string.msg_authenticating), false,false);
        }
        boolean showAlertMessage = savedInstanceState.getBoolean("device_admin_resume_alert", false);
        savedInstanceState.putBoolean("device_admin_resume_alert", false);
        // This is null if no message was ever saved, and showAlert then receives null.
        alertMessage = savedInstanceState.getString("device_admin_alert_message");
        savedInstanceState.putString("device_admin_alert_message", "");
        if (showAlertMessage) { showAlert(alertMessage); }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A showing dialog is dismissed here and recorded in the bundle, and
        // onRestoreInstanceState recreates it after the activity is rebuilt.
        boolean flag = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog.dismiss();
            flag = true;
        }
        outState.putBoolean("device_admin_resume_progress", flag);
        progressDialog = null;
        flag = false;
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.cancel();
            alertDialog.dismiss();
            flag = true;
        }
        outState.putBoolean("device_admin_resume_alert", flag);
        // Saved even when no alert is showing; it is the last message passed to showAlert.
        outState.putString("device_admin_alert_message", alertMessage);
        alertDialog = null;
    }

    public void onClick(View view) {
        switch(view.getId()) {
            // Only one of these two buttons exists, depending on the layout chosen in refreshView.
            case R.id.button_checkpassword:
                String password = ((EditText)findViewById(R.id.password_temporary)).getText().toString();
                new AdminLoginTask(this, password).execute();
                break;
            case R.id.button_check_admin_password:
                EditText userId = (EditText)findViewById(R.id.admin_id);
                EditText adminPassword = (EditText)findViewById(R.id.admin_password);
                String key = SettingsStore.requireInstance().getAffiliateKey();
                String userName = userId.getText().toString();
                String password2 = adminPassword.getText().toString();
                new LoginTask (this, userName, password2, key).execute();
                break;
        }
    }

    final void showAlert(String message) {
        // Any exception from building or showing the dialog is ignored, and alertMessage then
        // keeps its earlier value. The OK button is handled by LoginErrorClickListener with index
        // 1.
        try {
            alertDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.app_name)
                    .setMessage(message).setPositiveButton(android.R.string.ok, new LoginErrorClickListener(this, 1)).show();
            alertMessage = message;
        } catch(Exception e) {}
    }
}
