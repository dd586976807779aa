/*
 * Forces filtered search results on Yahoo Japan, Google and Bing, either by editing cookies or by
 * editing the URL. updateSearchCookies reads the current cookies for a URL through parseCookies.
 * It then sets the engine's filter value (Yahoo sB vm=r, Google PREF FF=1, Bing SRCHHPGUSR
 * ADLT=STRICT), writes the cookie back with a far-future expiry built by buildCookieString, and
 * persists it with flushCookies. forceSafeSearch edits the URL text instead, and the isSearch
 * methods classify URLs. All of them start from parseUrlParts, which yields a lowercased host and
 * path. A Yahoo T cookie that gets emptied is first stored on the BrowserWindow, and
 * setYahooTCookie writes a T value back.
 */
package com.lanretix.familysmile.mvno;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.TreeMap;

import util.DeviceUtils;

public final
class CookieUtil
{
	/**
	 * Cookies are written only for the three engines' recognised hosts; any other host, and Yahoo
	 * or Bing non-search paths, return before anything is written. Yahoo and Bing search paths
	 * mark the pending window stopped before their cookie is changed.
	 */
	public static
	void updateSearchCookies(String url,BrowserWindow windowPending)
	{
		String[] urlParts = CookieUtil.parseUrlParts(url);
		if( null==urlParts )
			return;
		CookieManager cookieManager = CookieManager.getInstance();
		String strParams = null;
		// Yahoo: with no cookies at all, sB becomes vm=r. Otherwise vm=r is either prepended to sB
		// or substituted for the existing vm value. Example: sB "n=10&vm=p" contains "vm=", so the
		// result is "sB=n=10&vm=r".
		if( "search.yahoo.co.jp".equals(urlParts[0]) || "image.search.yahoo.co.jp".equals(urlParts[0]) || "video.search.yahoo.co.jp".equals(urlParts[0]) )
		{
			if( null==urlParts[1] )
				return;
			if( urlParts[1].startsWith("/search") || urlParts[1].startsWith("/video/search") || urlParts[1].startsWith("/image/search") )
			{
				windowPending.markStopped();
				TreeMap cookieValues = CookieUtil.parseCookies(url);
				if( 0==cookieValues.size() )
					strParams = "sB=vm=r;";
				else
				{
					String cookieValue = (String)cookieValues.get("T");
					if( null!=cookieValue && !"".equals(cookieValue) )
					{
						// The old T value and the URL go to the window before the cookie is
						// emptied, so the value is kept rather than lost.
						cookieManager.setCookie(url,CookieUtil.buildCookieString(".yahoo.co.jp","T=;"));
						windowPending.setPendingTCookie(new String[]{url,cookieValue});
					}
					cookieValue = (String)cookieValues.get("sB");
					if( null!=cookieValue )
						if( cookieValue.toLowerCase().indexOf("vm=")<0 )
							strParams = "sB="+"vm=r&"+cookieValue;
						else
							strParams = "sB="+cookieValue.replaceAll("vm=[a-z]+","vm=r");
					else
						strParams = "sB=vm=r;";
				}
				strParams = CookieUtil.buildCookieString(".yahoo.co.jp",strParams);
			}
			else
				return;
		}
		else if( urlParts[0].startsWith("www.google.") )
		{
			if( null!=urlParts[1] && urlParts[1].startsWith("/setprefs") )
				return;
			String domain = urlParts[0].substring(3);
			TreeMap cookieValues = CookieUtil.parseCookies(url);
			if( 0==cookieValues.size() )
			{
				strParams = "PREF=ID=ffffffffffffffff:FF=1";
				cookieManager.setCookie(url,CookieUtil.buildCookieString(domain,strParams));
				CookieUtil.flushCookies();
				if( urlParts[1].startsWith("/search") || urlParts[1].startsWith("/m/search") )
					windowPending.markStopped();
			}
			else
			{
				String cookieValue = (String)cookieValues.get("PREF");
				// Only a PREF that already has an FF digit is rewritten. For example,
				// "ID=abc:FF=0:TM=1" becomes "PREF=ID=abc:FF=1:TM=1"; a PREF without FF is left
				// unchanged.
				if( null!=cookieValue && cookieValue.matches(".*(FF=[0-9]).*$") )
				{
					strParams = "PREF="+cookieValue.replaceAll("FF=[0-9]","FF=1");
					cookieManager.setCookie(url,CookieUtil.buildCookieString(domain,strParams));
					CookieUtil.flushCookies();
					if( urlParts[1].startsWith("/search") || urlParts[1].startsWith("/m/search") )
						windowPending.markStopped();
				}
			}
			return;
		}
		else if( urlParts[0].equals("www.bing.com") )
		{
			// Bing: ADLT inside SRCHHPGUSR is forced to STRICT. For example, "CW=1&ADLT=OFF"
			// becomes "SRCHHPGUSR=CW=1&ADLT=STRICT". Without an ADLT entry it is prepended, and
			// with no cookies the value is just ADLT=STRICT.
			if( null==urlParts[1] )
				return;
			if( !urlParts[1].startsWith("/search") && !urlParts[1].startsWith("/images/") && !urlParts[1].startsWith("/videos/") )
				return;
			windowPending.markStopped();
			TreeMap cookieValues = CookieUtil.parseCookies(url);
			if( 0==cookieValues.size() )
				strParams = "SRCHHPGUSR=ADLT=STRICT";
			else
			{
				String cookieValue = (String)cookieValues.get("SRCHHPGUSR");
				if( null!=cookieValue )
					if( cookieValue.indexOf("ADLT=")>=0 )
						strParams = "SRCHHPGUSR="+cookieValue.replaceAll("ADLT=[a-zA-Z]+","ADLT=STRICT");
					else
						strParams = "SRCHHPGUSR="+"ADLT=STRICT"+"&"+cookieValue;
				else
					strParams = "SRCHHPGUSR=ADLT=STRICT";
			}
			strParams = CookieUtil.buildCookieString(".bing.com",strParams);
		}
		else
			return;
		// Shared write for the Yahoo and Bing branches; their strParams already carries domain,
		// path and expiry.
		cookieManager.setCookie(url,strParams);
		CookieUtil.flushCookies();
	}

	/**
	 * Writes the given value as the T cookie for .yahoo.co.jp and flushes it. A null tCookie is
	 * written as the text "null" by string concatenation.
	 */
	public static
	void setYahooTCookie(String url,String tCookie)
	{
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setCookie(url,CookieUtil.buildCookieString(".yahoo.co.jp","T="+tCookie+";"));
		CookieUtil.flushCookies();
	}

	/**
	 * Splits the cookie header for the URL on ';' and strips leading blanks. Names map to values
	 * in a case-insensitive TreeMap, so get("pref") also finds PREF. Example: "a=1; b=; =x; c"
	 * gives {a:1, b:"", c:""}, because a chunk starting with '=' is dropped. Later duplicates
	 * overwrite earlier ones. With no cookies the map is empty, which updateSearchCookies treats
	 * as needing a default value.
	 */
	private static
	TreeMap parseCookies(String url)
	{
		TreeMap cookieOut = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		String cookieIn = CookieManager.getInstance().getCookie(url);
		if( null==cookieIn )
			return cookieOut;
		for(String chunk:cookieIn.split(";"))
			if( (chunk=chunk.replaceAll("^\\s+",""))
				.length()!=0 )
			{
				int idxEq = chunk.indexOf("=");
				if( idxEq>=0 )
					if( idxEq==chunk.length()-1 )
						chunk=chunk.substring(0,idxEq);
					else if( idxEq==0 )
						continue;
					else
					{
						cookieOut.put(chunk.substring(0,idxEq),chunk.substring(idxEq+1));
						continue;
					}
				cookieOut.put(chunk,"");
			}
		return cookieOut;
	}

	private static
	String buildCookieString(String domain,String params)
	{
		// Example: (".bing.com", "SRCHHPGUSR=ADLT=STRICT") gives "SRCHHPGUSR=ADLT=STRICT;
		// domain=.bing.com; path=/; expires=…". The fixed far-future expiry makes the cookie
		// persistent.
		return params+"; domain="+domain+"; path=/; expires=Fri,31-Dec-9999 23:59:59 GMT;";
	}

	/**
	 * Returns null for a null URL or a URL without a host; element 1 is null when there is no
	 * path. Host and path are lowercased for the comparisons, while callers that edit the raw URL
	 * still see its original case.
	 */
	private static
	String[] parseUrlParts(String url)
	{
		if( null==url )
			return null;
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		if( null==host )
			return null;
		String path = uri.getPath();
		if( null==path )
			return new String[]{host.toLowerCase(),null};
		return new String[]{host.toLowerCase(),path.toLowerCase()};
	}

	/**
	 * Returns the URL unchanged unless it is recognised. Yahoo /web/savepref has its first vm=p
	 * turned into vm=i. Google /search, /webhp and /m/search get safe=active, either replacing an
	 * existing safe value or inserted after the first '?'. Example: "…/search?q=x&safe=off"
	 * becomes "…/search?q=x&safe=active". A URL without '?' and without safe= is returned
	 * unchanged.
	 */
	public static
	String forceSafeSearch(String urlIn)
	{
		String[] urlParts = CookieUtil.parseUrlParts(urlIn);
		if( null==urlParts || null==urlParts[1] )
			return urlIn;
		if( "search.yahoo.co.jp".equals(urlParts[0]) )
		{
			if( !urlParts[1].startsWith("/web/savepref") )
				return urlIn;
			urlIn = urlIn.replaceFirst("vm=p","vm=i");
		}
		else if( urlParts[0].startsWith("www.google") )
		{
			if( "/m".equals(urlParts[1]) )
			{
				// A bare /m page is redirected, so "/m?q=x" becomes "/search?safe=active&q=x". The
				// replaceAll then sets any other safe value to active as well.
				urlIn = urlIn.replaceFirst("/m\\?","/search?safe=active&");
				urlIn = urlIn.replaceAll("safe=[a-z]+","safe=active");
			}
			else if( urlParts[1].startsWith("/search") || urlParts[1].startsWith("/webhp") || urlParts[1].startsWith("/m/search") )
				if( urlIn.matches(".*safe=.*") )
					urlIn = urlIn.replaceFirst("safe=[a-z]+","safe=active");
				else
					urlIn = urlIn.replaceFirst("\\?","?safe=active&");

		}
		return urlIn;
	}

	public static
	boolean isSearchUrl(String url)
	{
		return CookieUtil.isSearchParts(CookieUtil.parseUrlParts(url));
	}

	/**
	 * Returns true only for the three Yahoo search hosts with a /search, /video/search or
	 * /image/search path. Google and Bing are checked in isSearchPage.
	 */
	public static
	boolean isSearchParts(String[] urlParts)
	{
		if( null==urlParts )
			return false;
		if( null==urlParts[1] )
			return false;
		if( "search.yahoo.co.jp".equals(urlParts[0]) || "image.search.yahoo.co.jp".equals(urlParts[0]) || "video.search.yahoo.co.jp".equals(urlParts[0]) )
		{
			if( urlParts[1].startsWith("/search") || urlParts[1].startsWith("/video/search") || urlParts[1].startsWith("/image/search") )
				return true;
		}
		else
			return false;
		return false;
	}

	/**
	 * Extends isSearchParts with Google /search and /m/search paths and Bing /search, /images/ and
	 * /videos/ paths; any other host gives false.
	 */
	public static
	boolean isSearchPage(String url)
	{
		String[] urlParts = CookieUtil.parseUrlParts(url);
		if( null==urlParts )
			return false;
		if( null==urlParts[1] )
			return false;
		if( CookieUtil.isSearchParts(urlParts) )
			return true;
		if( urlParts[0].startsWith("www.google.") )
		{
			if( urlParts[1].startsWith("/search") || urlParts[1].startsWith("/m/search") )
				return true;
		}
		else if( "www.bing.com".equals(urlParts[0]) )
			if( urlParts[1].startsWith("/search") || urlParts[1].startsWith("/images/") || urlParts[1].startsWith("/videos/") )
				return true;
			else
				return false;
		return false;
	}

	/**
	 * Uses CookieManager.flush from Lollipop on, and CookieSyncManager.sync before that, so cookie
	 * writes reach persistent storage.
	 */
	private static
	void flushCookies()
	{
		if( DeviceUtils.isAtLeastLollipop() )
			CookieManager.getInstance().flush();
		else
			CookieSyncManager.getInstance().sync();
	}
}
