/*
 * An activity with no layout. It forwards the incoming link to MainActivity as an explicit VIEW
 * intent and closes itself at once.
 */
package com.lanretix.familysmile.mvno;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Takes web links from other apps once the app is registered, and hands them to the browser.
 */
public class WebIntentFilterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the data URI is copied across; the incoming intent's extras and flags are dropped.
        Intent intent = new Intent(Intent.ACTION_VIEW, getIntent().getData(), this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
