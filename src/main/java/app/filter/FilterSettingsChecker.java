/*
 * Decides whether a URL is accepted or blocked by combining local exception and restriction prefix
 * lists with a remote check through FilterClient. judgeUrl needs a FilterConfig target, set by the
 * constructor or setConfig, and non-null credentials; otherwise it returns a default decision with
 * an empty judge. Exception prefixes win over restriction prefixes, and either kind only reports
 * the URL to the server with a fixed outcome. Other URLs are checked remotely, and the server's
 * status and judge choose the action.
 */
package app.filter;

import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.lanretix.familysmile.mvno.R;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

import base.Request;
import core.AbstractRequest;
import core.AppRule;
import core.FilterAction;
import core.FilterDecision;

public final class FilterSettingsChecker extends AbstractRequest {


	private String userId;
	private String sessionKey;
	private Resources resources;

	public FilterSettingsChecker(AppRule settings, String userId, String sessionKey, Resources resources) {
		super(settings);
		this.userId = userId;
		this.sessionKey = sessionKey;
		this.resources = resources;
	}

	public final void setCredentials(String userId, String sessionKey) {
		this.userId = userId;
		this.sessionKey = sessionKey;
	}

    public final void setConfig(FilterConfig config) {
        this.target = config;
    }

	public final FilterDecision judgeUrl(String url) {
		FilterDecision decision = new FilterDecision();
		decision.details.put("judge", "");
		if (null == this.target || !(this.target instanceof FilterConfig)) {
			Log.w("NS_Filter", "Invalid settings.");
			return decision;
		}
		if (null == this.userId || null == this.sessionKey) {
			Log.w("NS_Filter", "Invalid settings.");
			return decision;
		}
		FilterConfig settings = (FilterConfig)this.target;
		// userId and sessionKey fill FilterClient's agentName and agentSuffix slots, and the
		// config password becomes the access key.
		FilterClient client = new FilterClient(settings.host, this.userId, this.sessionKey, settings.password, settings.preset);
		Pattern pat = Pattern.compile("[\\s　\\t\\n]+$");
		Matcher m = pat.matcher(url);
		url = m.replaceAll("");
		boolean matched = false;
		Iterator<Uri> i = settings.exceptions.iterator();
		while (i.hasNext()) {
			Uri u = i.next();
			// Only the URL is lowercased, so a prefix that holds capitals never matches; the first
			// match stops the scan.
			if (url.toLowerCase().startsWith(u.toString())) {
				matched = true;
				break;
			}
		}
		FilterMode mode = FilterMode.CHECK;
		if (matched) {
			mode = FilterMode.LOG_EXCLUDE;
		}
		else {
			boolean restrained = false;
			Iterator<Uri> i2 = settings.restrains.iterator();
			while (i2.hasNext()) {
				Uri u = i2.next();
				if (url.toLowerCase().startsWith(u.toString())) {
					restrained = true;
					break;
				}
			}
			if (restrained) {
				mode = FilterMode.LOG_INCLUDE;
				// This label is replaced later if the server returns a judge.
				decision.details.put("judge", this.resources.getString(R.string.block_url_individual_category));
			}
		}
		FilterResponse response = client.checkUrl(url, mode);
		switch (mode) {
		// The default branch serves CHECK: anything but an answered 200 with status "0000" accepts
		// the URL, and only status "9006" or "9004" marks that case handled.
		default:
			if (!response.answered || 200 != response.responseCode || !"0000".equals(response.status)) {
				decision.handled = false;
				if ("9006".equals(response.status) || "9004".equals(response.status)) {
					decision.handled = true;
				}
				decision.action = FilterAction.ACCEPT;
			}
			else {
				decision.handled = true;
				decision.action = FilterAction.BLOCK;
				// A successful check blocks unless the judge is exactly "none".
				if ("none".equals(response.judge)) {
					decision.action = FilterAction.ACCEPT;
				}
			}
			break;
		case LOG_EXCLUDE:
			decision.handled = true;
			decision.action = FilterAction.ACCEPT;
			break;
		case LOG_INCLUDE:
			decision.handled = true;
			decision.action = FilterAction.BLOCK;
			break;
		}
		// Details are filled only when the server answered; a null judge keeps the earlier value,
		// either empty or the restriction label.
		if (response.answered) {
			decision.details.put("response", response.responseCode);
			decision.details.put("status", response.status);
			{
				String judge = response.judge;
				if (null != judge) {
					decision.details.put("judge", judge);
				}
			}
		}
		return decision;
	}

	@Override
	protected Document buildDocument(Request request) {
		// This checker never builds an XML request, so the inherited hook always throws.
		throw new AbstractMethodError();
	}
}
