/*
 * Asks a filtering server over HTTP how to treat one URL and turns the reply into a
 * FilterResponse. Each checkUrl call builds a small JSON body by joining strings, posts it with
 * identifying headers, then reads the body back and picks out two fields with a hand-written
 * parser. The client keeps only its constructor values, so one instance can serve many calls, and
 * every call opens and closes its own connection. Failures are logged and reported through the
 * returned object rather than thrown, except for an empty or null url.
 */
package app.filter;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class FilterClient {


	private final String host;
	private final String agentName;
	private final String agentSuffix;
	private final String accessKey;
	private final String policyPath;

	public FilterClient(String host, String agentName, String agentSuffix, String accessKey, String policyPath) {
		this.host = host;
		this.agentName = agentName;
		this.agentSuffix = agentSuffix;
		this.accessKey = accessKey;
		this.policyPath = policyPath;
	}

	public final FilterResponse checkUrl(String url, FilterMode mode) {
		if (null == url || "".equals(url)) {
			throw new IllegalArgumentException();
		}
		FilterResponse response = new FilterResponse();
		HttpURLConnection connection = null;
		InputStream input = null;
		DataOutputStream output = null;
		String postData = null;
		// policyPath must have exactly two slash-separated parts, e.g. "a/b" gives ["a","b"]; "a",
		// "a/b/c" or "a/" fails, and the call returns an unanswered response without contacting
		// the server.
		String policy[] = this.policyPath.split("/");
		if (2 == policy.length) {
			// Backslashes are escaped before quotes so that the backslashes added for quotes are
			// not doubled again, e.g. a"b becomes a\"b.
			postData = "{ \"Version\":\"2.0\",\"Command\":\"" + mode.toString() + "\",\"Url\":\"" + url.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"Policy\":[\"" + policy[0] + "\",\"" + policy[1] + "\"],\"Format\":\"String\" }";
		}
		else {
			Log.w("NS_Filter", "Invalid preset: " + this.policyPath);
			return response;
		}
		try {
			URL filterUrl = new URL("http://" + this.host);
			connection = (HttpURLConnection)filterUrl.openConnection();
			connection.setDoOutput(true);
			{
				String agentName = this.agentName;
				// A non-empty suffix is added after an underscore, e.g. name abc and suffix x give
				// User-Agent CategoryServerUX/fab_abc_x.
				if (null != this.agentSuffix && !this.agentSuffix.equals("")) {
					agentName += "_" + agentSuffix;
				}
				connection.addRequestProperty("User-Agent", "CategoryServerUX/fab_" + agentName);
			}
			connection.addRequestProperty("Accept", "application/json");
			connection.addRequestProperty("Content-Type", "application/json");
			connection.addRequestProperty("NS-Access", this.accessKey);
			connection.setConnectTimeout(30 * 1000);
			output = new DataOutputStream(connection.getOutputStream());
			output.write(postData.getBytes("UTF-8"));
			// Reading the status code completes the exchange, so the body must be fully written
			// before this call.
			response.responseCode = connection.getResponseCode();
			// The log modes only need the request delivered, so any status code counts as answered
			// and the body is not read.
			if (FilterMode.LOG_EXCLUDE == mode || FilterMode.LOG_INCLUDE == mode) {
				response.answered = true;
				return response;
			}
			String text = null;
			// A Content-Length of 0 leaves text null and the call returns unanswered; an unknown
			// length (-1) still reads the body.
			if (0 == connection.getContentLength()) {
				Log.w("NS_Filter", "No response.");
			}
			else {
				input = new BufferedInputStream(connection.getInputStream());
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte buffer[] = new byte[1024];
				int length;
				while (true) {
					length = input.read(buffer);
					if (-1 == length) {
						break;
					}
					if (0 < length) {
						data.write(buffer, 0, length);
					}
				}
				// Decodes the bytes with the platform default charset.
				text = new String(data.toByteArray());
			}
			// The streams are closed here and again in finally; an IOException from either close
			// is ignored.
			try {
				if (null != output) {
					output.close();
				}
			}
			catch (IOException e) {
				/* --- ignore --- */
			}
			try {
				if (null != input) {
					input.close();
				}
			}
			catch (IOException e) {
				/* --- ignore --- */
			}
			if (null == text) {
				return response;
			}
			text = text.trim();
			// After trimming, the reply must be wrapped in braces, e.g.
			// {"Status":"x","Judge":"y"}; anything else, including a one-character body, leaves
			// answered false.
			if (2 > text.length() || '{' != text.charAt(0) || '}' != text.charAt(text.length() - 1)){
				Log.w("NS_Filter", "Invalid response: " + text);
				return response;
			}
			text = text.substring(1, text.length() - 1).trim();
			response.answered = true;
			// Splitting on commas and then colons only handles a flat object whose values contain
			// neither character.
			String pairs[] = text.split(",");
			for (String pair : pairs) {
				String params[] = pair.trim().split(":");
				// Pairs without a colon are skipped.
				if (2 > params.length) {
					continue;
				}
				// Key matching ignores case but keeps the quotes, so "Status" and "status" both
				// match, while whitespace before the colon prevents a match.
				String name = params[0].toLowerCase();
				if ("\"status\"".equals(name)) {
					// Drops the first and last character as quotes, so "abc" becomes abc.
					response.status = params[1].substring(1, params[1].length() - 1);
				}
				else if ("\"judge\"".equals(name)) {
					response.judge = params[1].substring(1, params[1].length() - 1);
				}
			}
		}
		catch (IOException e) {
			// Network and stream errors are only logged; the response keeps whatever was set
			// before the failure.
			Log.i("NS_Filter", e.toString());
		}
		finally {
			if (null != output) {
				try {
					output.close();
				}
				catch (IOException e) {
					/* --- ignore --- */
				}
			}
			if (null != input) {
				try {
					input.close();
				}
				catch (IOException e) {
					/* --- ignore --- */
				}
			}
			if (null != connection) {
				connection.disconnect();
			}
		}
		return response;
	}
}
