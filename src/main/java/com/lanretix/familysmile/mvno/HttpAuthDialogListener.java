/*
 * Completes an HTTP authentication dialog. It reads the entered username and password and saves
 * them for the host and realm in WebView storage. It also caches them in the app's CredentialCache
 * and resumes the waiting request. It then clears MainActivity's stored handler, host, dialog and
 * realm.
 */
package com.lanretix.familysmile.mvno;

import android.content.DialogInterface;
import android.util.Pair;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebViewDatabase;
import android.widget.EditText;

import util.DeviceUtils;

/**
 * Handles responses to HTTP authorization requests
 */

final class HttpAuthDialogListener implements DialogInterface.OnClickListener {
  final MainActivity activity;
  final HttpAuthHandler handler;
  final String host;
  final String realm;
  final View view;

  @Override
  public final void onClick(DialogInterface dialog, int which) {

    String username = ((EditText) this.view.findViewById(R.id.edit_username)).getText().toString();
    String password = ((EditText) this.view.findViewById(R.id.edit_password)).getText().toString();

    // From Android Q on, credentials go to the shared WebViewDatabase, and any failure there is
    // ignored. Earlier releases store them on the active WebView.
    if (DeviceUtils.isAtLeastQ()) {
      try {
        WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(this.activity.getApplicationContext());
        webViewDatabase.setHttpAuthUsernamePassword(this.host, this.realm, username, password);
      } catch (Throwable ignored) {
      }
    } else {
      this.activity.tabs.getActiveWebView().setHttpAuthUsernamePassword(this.host, this.realm, username, password);
    }
    CredentialCache cache = this.activity.getFamilySmile().credentialCache;
    // The (host, realm) key means a later login for the same host and realm replaces the cached
    // pair.
    cache.credentials.put(new Pair(this.host, this.realm), new Pair(username, password));

    // The request resumes before MainActivity's auth fields are cleared, while this listener still
    // holds its own reference to the handler.
    this.handler.proceed(username, password);

    MainActivity.clearHttpAuthHandler(this.activity);

    MainActivity.clearAuthHost(this.activity);

    MainActivity.clearHttpAuthDialog(this.activity);

    MainActivity.clearAuthRealm(this.activity);

  }

  HttpAuthDialogListener(MainActivity activity, View view, String host, String realm, HttpAuthHandler handler) {
    this.activity = activity;
    this.view = view;
    this.realm = realm;
    this.host = host;
    this.handler = handler;
  }
}
