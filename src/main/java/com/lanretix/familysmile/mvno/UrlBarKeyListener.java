/*
 * Handles Enter in the URL field. It hides the keyboard and loads a network URL directly. Other
 * text is offered to the activity to open externally, and whatever remains becomes a Google
 * search. Key-up events and other keys return false.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.net.Uri;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;

final
class UrlBarKeyListener
	implements View.OnKeyListener
{
	final MainActivity activity;
	final EditText urlField;

	@Override
	public final
	boolean onKey(View v,int keyCode,KeyEvent event)
	{
		// Empty text returns false, so the key is passed on.
		if( event.getAction()==KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_ENTER==keyCode )
		{
			String urlToLoad = this.urlField.getText().toString();
			if( urlToLoad.equals("") )
				return false;
			((InputMethodManager)this.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.urlField.getWindowToken(),0);
			boolean bMatches = Patterns.WEB_URL.matcher(urlToLoad).matches();
			resolve:
			{
				// Text matching WEB_URL is completed by guessUrl, which can add a scheme. If the
				// result is an http or https URL, it leaves the block and is loaded as is.
				if( bMatches )
				{
					urlToLoad = URLUtil.guessUrl(urlToLoad);
					int runMode = FamilySmile.runMode;
					if( URLUtil.isNetworkUrl(urlToLoad) )
						break resolve;
				}
				// If launchExternalApp returns true, the key is consumed and nothing is loaded in
				// the browser.
				if( this.activity.launchExternalApp(urlToLoad) )
					return true;
				// anything that is not a plain about: URL becomes a web search
				if( !URLUtil.isAboutUrl(urlToLoad) || -1 != urlToLoad.indexOf(32) )
					urlToLoad = "https://www.google.com/search?q=" + Uri.encode(urlToLoad);
			}
			// Reached with either a network URL, an about: URL without spaces (32 is the space
			// code), or a search URL whose query is URI-encoded.
			MainActivity.loadUrlFromActivity(this.activity,urlToLoad,true);
			return true;
		}
		return false;
	}

	UrlBarKeyListener(MainActivity activity,EditText urlField)
	{
		super();
		this.activity = activity;
		this.urlField = urlField;
	}
}
