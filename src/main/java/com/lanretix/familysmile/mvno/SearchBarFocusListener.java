/*
 * When the search view loses focus, shows the location bar again and removes the search view from
 * the layout; gaining focus changes nothing.
 */
package com.lanretix.familysmile.mvno;

import android.view.View;

final
class SearchBarFocusListener
	implements View.OnFocusChangeListener
{
	final MainActivity activity;

	@Override
	public final
	void onFocusChange(View view,boolean hasFocus)
	{
		if( !hasFocus )
		{
			this.activity.findViewById(R.id.locationbar).setVisibility(View.VISIBLE);
			this.activity.findViewById(R.id.searchView).setVisibility(View.GONE);
		}
	}

	SearchBarFocusListener(MainActivity activity)
	{
		super();
		this.activity = activity;
	}
}
