/*
 * Search handler for MainActivity. On submit it hides the search view, shows the location bar
 * again and sends MainActivity an ACTION_SEARCH intent carrying the query. It returns false for
 * text changes so the widget's default handling still runs.
 */
package com.lanretix.familysmile.mvno;

import android.content.Intent;
import android.view.View;
import android.widget.SearchView;

final class SearchQueryListener implements SearchView.OnQueryTextListener {
	
	final MainActivity activity;
	
	SearchQueryListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final boolean onQueryTextChange(String newText) {
		return false;
	}
	
	@Override
	public final boolean onQueryTextSubmit(String query) {
		activity.findViewById(R.id.locationbar).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.searchView).setVisibility(View.GONE);
		// The query travels in the "query" extra of an intent addressed to MainActivity itself.
		Intent i = new Intent(activity, MainActivity.class);
		i.setAction(Intent.ACTION_SEARCH);
		i.putExtra("query", query);
		activity.startActivity(i);
		return true;
	}
}
