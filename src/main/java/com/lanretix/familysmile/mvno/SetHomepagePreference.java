package com.lanretix.familysmile.mvno;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

class SetHomepagePreference extends EditTextPreference {
    /**
     * Package-private, and within this class only written by setCurrentPageUrl.
     */
    String currentPageUrl;

    public SetHomepagePreference(Context context) {
        super(context);
    }

    public SetHomepagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SetHomepagePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    final void setCurrentPageUrl(String page) {
        currentPageUrl = page;
    }

    /**
     * OK on the "invalid homepage" confirmation: the typed value is kept anyway.
     */
    final void keepTypedValue() {
        // Calls the base onDialogClosed directly with true, skipping the check in the override
        // below, so the field's text is saved exactly as typed.
        super.onDialogClosed(true);
    }

    /**
     * Cancel on the "invalid homepage" confirmation: the stored value stays.
     */
    static void restoreStoredValue(SetHomepagePreference preference) {
        // Puts the persisted text back into the field, discarding the value that was typed.
        preference.getEditText().setText(preference.getText());
    }

    @Override
    protected final void onAddEditTextToDialogView(View dialogView, EditText editText) {
        super.onAddEditTextToDialogView(dialogView, editText);
        final ViewParent parent = editText.getParent();
        // Without a ViewGroup parent no button is added and the margins stay as they were.
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        if (parent instanceof LinearLayout) {
            ((LinearLayout)parent).setGravity(Gravity.CENTER_HORIZONTAL);
        }
        Button button = new Button(getContext());
        button.setText(R.string.pref_homepage_button_current);
        button.setOnClickListener(new PermissionClickListener(this, 1));
        ((ViewGroup)parent).addView(button, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int margin = getContext().getResources().getDimensionPixelSize(R.dimen.margin_dialog_contents);
        // Both casts assume a LinearLayout parent, like the one centred above. The field gets a
        // margin above and below, the button only below.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)editText.getLayoutParams();
        params.setMargins(0, margin, 0, margin);
        editText.setLayoutParams(params);

        params = (LinearLayout.LayoutParams)button.getLayoutParams();
        params.setMargins(0, 0, 0, margin);
        button.setLayoutParams(params);
    }

    @Override
    protected final void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) {
            super.onDialogClosed(positiveResult);
            return;
        }
        String value = getEditText().getText().toString();
        if (!"".equals(value) && !FamilySmile.hasWebScheme(value)) {
            int index = value.indexOf(':');
            if (-1 != index) {
                TypedValue typedValue = new TypedValue();
                getContext().getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);
                int iconRes = typedValue.resourceId;
                new AlertDialog.Builder(getContext())
                        .setIcon(iconRes)
                        .setTitle(R.string.cfm_title)
                        .setMessage(R.string.pref_homepage_cfm_invalid)
                        .setPositiveButton(android.R.string.ok, new PositiveClickListener(this, 2))
                        .setNegativeButton(android.R.string.cancel, new DialogClickListener(this, 4)).show();
                // Returns without calling the base method, so nothing is saved at this point.
                return;
            }

            // コロンを含まない場合は先頭に"http://"を付加します。
            getEditText().setText("http://" + value);
        }
        super.onDialogClosed(positiveResult);
    }
}
