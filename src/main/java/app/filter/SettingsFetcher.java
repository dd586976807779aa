/*
 * Base for settings requests that post an XML body to a fixed URL and parse the reply. send writes
 * the subclass's buildDocument output to the connection, then creates empty settings objects
 * chosen by settingsType and passes the reply stream to readSettingsResponse on 200 or
 * readErrorResponse on 503. The returned SettingsResult is never null, and its succeeded flag
 * reports both transport and parse outcome.
 */
package app.filter;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import base.Request;
import core.AbstractRequest;
import api.ApiResult;
import core.AppRule;

public abstract class SettingsFetcher extends AbstractRequest {


	protected final RequestTarget settingsType;


	public SettingsFetcher(String url, RequestTarget settingsType) {
		// The URL string becomes the base class target, which send later casts back to String.
		super(url);
		this.settingsType = settingsType;
	}

	protected abstract boolean readErrorResponse(InputStream stream, SettingsResult result);

	protected abstract boolean readSettingsResponse(InputStream stream, SettingsResult result);

	public ApiResult send(Request request) {
		// Anything other than a BaseRequest throws before a connection is made.
		if (!(request instanceof BaseRequest)) {
			throw new IllegalArgumentException();
		}
		SettingsResult result = new SettingsResult();
		HttpURLConnection connection = null;
		OutputStream output = null;
		try {
			URL url = new URL((String)target);
			connection = (HttpURLConnection)url.openConnection();
			connection.setDoOutput(true);
			connection.setConnectTimeout(30 * 1000);
			connection.setReadTimeout(30 * 1000);
			connection.addRequestProperty("User-Agent", getUserAgent());
			connection.addRequestProperty("Accept", "text/xml");
			output = connection.getOutputStream();
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			transformer.transform(
					new DOMSource(this.buildDocument(request)),
					new StreamResult(output));
			result.responseCode = connection.getResponseCode();
			// succeeded turns true once any status arrives, so codes other than 200 and 503 stay
			// successful without parsing and are told apart only by responseCode.
			result.succeeded = true;
			// The settings type picks which empty object the parser fills; a type not listed gets
			// three holders in requests instead of request.
			if (RequestTarget.APP == this.settingsType) {
				result.request = new FilterPreset();
			}
			else if (RequestTarget.URL == this.settingsType) {
				result.request = new FilterConfig();
			}
			else if (RequestTarget.SCHEDULE == this.settingsType) {
				result.request = new ScheduleSettings();
			}
			else if (RequestTarget.LOGIN == this.settingsType) {
				result.request = new ServerSettings();
			}
			else {
				result.requests = new AppRule[] { new FilterPreset(), new FilterConfig(), new ScheduleSettings() };
			}
			if (HttpURLConnection.HTTP_OK == result.responseCode) {
				// A zero Content-Length skips parsing and leaves succeeded true, while an unknown
				// length (-1) is parsed.
				if (0 != connection.getContentLength()) {
					if (!this.readSettingsResponse(connection.getInputStream(), result)) {
						result.succeeded = false;
						Log.e("NS_FamilySmile", "Unable to parse settings");
					}
				}
			}
			else if (HttpURLConnection.HTTP_UNAVAILABLE == result.responseCode) {
				if (0 != connection.getContentLength()) {
					if (!this.readErrorResponse(connection.getErrorStream(), result)) {
						result.succeeded = false;
						Log.e("NS_FamilySmile", "Unable to parse settings");
					}
				}
			}
		}
		catch (MalformedURLException e) {
			// A malformed URL is only logged, so succeeded keeps the initial value of
			// SettingsResult.
			Log.i("NS_FamilySmile", "Invalid URL. url=" + target);
		}
		catch (Exception e) {
			// Any other failure, including exceptions from the subclass hooks, marks the result
			// failed.
			result.succeeded = false;
			Log.i("NS_FamilySmile", "Failed to request.", e);
		}
		finally {
			// The output is closed and the connection disconnected on every path; closing the
			// reply stream is left to the read hooks.
			if (null != output) {
				try {
					output.close();
				}
				catch (IOException e) {
					/* --- ignore --- */
				}
			}
			if (null != connection) {
				connection.disconnect();
			}
		}
		return result;
	}
}
