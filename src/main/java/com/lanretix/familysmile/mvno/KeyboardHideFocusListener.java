/*
 * Hides the soft keyboard when the watched view loses focus.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class KeyboardHideFocusListener implements View.OnFocusChangeListener {
	
	final MainActivity activity;
	final EditText editText;
	
	KeyboardHideFocusListener(MainActivity activity, EditText editText) {
		this.activity = activity;
		this.editText = editText;
	}
	
	@Override
	public final void onFocusChange(View view, boolean hasFocus) {
		if (!hasFocus) {
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The window token comes from editText, not from the view passed in. Gaining focus
			// does nothing.
			inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
		}
	}
}
