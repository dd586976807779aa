/*
 * A settings row with its own layout, a title icon read from the first attribute in
 * BookmarkDatabase.TITLE_ICON_ATTRS, and a background chosen by the owning screen.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanretix.familysmile.mvno.BookmarkDatabase;
import com.lanretix.familysmile.mvno.R;

public class DeviceSettingsPreference extends Preference {
	private Drawable icon;
	private int backgroundResId;

	public DeviceSettingsPreference(Context context, AttributeSet set) {
		super(context, set);
		// -1 marks "no background set", which keeps the layout's own background.
		backgroundResId = -1;
		TypedArray ta = context.obtainStyledAttributes(set, BookmarkDatabase.TITLE_ICON_ATTRS);
		icon = ta.getDrawable(0);
		ta.recycle();
	}

	/**
	 * Applied only in onBindView, so a change made after the row is bound shows on the next bind.
	 */
	public final void setBackgroundRes(int resId) {
		backgroundResId = resId;
	}

	@Override
	protected final void onBindView(View view) {
		super.onBindView(view);
		ImageView imageView = (ImageView) view
				.findViewById(R.id.titileIcon);
		if (icon != null) {
			// Without an icon attribute, the layout's default image stays.
			imageView.setImageDrawable(icon);
		}
		if(backgroundResId != -1) {
			View layout = view.findViewById(R.id.prefs_device_settings);
			layout.setBackgroundResource(backgroundResId);
		}
	}

	@Override
	protected final View onCreateView(ViewGroup parent) {
		LayoutInflater li = LayoutInflater.from(getContext());
		return li.inflate(R.layout.prefs_device_settings, parent, false);
	}

}
