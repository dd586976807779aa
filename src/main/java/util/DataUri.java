/*
 * Splits a data URI at its first comma after the scheme into a header and a payload. The payload
 * is Base64-decoded when the header names base64, and the MIME type and file extension come from
 * the header. An input that is not a data URI, or has no comma, fails with MalformedURLException.
 */
package util;

import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.net.MalformedURLException;

/**
 * Decodes a data URI into its bytes, MIME type and file extension.
 */
public final class DataUri {
	private String extension;
	private String mimeType;
	private byte[] data;

	public final String getExtension() {
		return this.extension;
	}

	public final String getMimeType() {
		return this.mimeType;
	}

	public final byte[] getData() {
		return this.data == null ? new byte[0] : this.data;
	}

	public DataUri(final String uri) throws MalformedURLException {
		if(!URLUtil.isDataUrl(uri)) {
			throw new MalformedURLException("Not a data URI");
		}

		final String scheme = "data:";
		final int schemeLength = scheme.length();

		// The search starts after "data:", so "data:text/plain,hi" gives header "text/plain" and
		// payload "hi".
		final int comma = uri.indexOf(',', schemeLength);
		if(comma < 0) {
			throw new MalformedURLException("Comma expected in data URI");
		}

		final String header = uri.substring(schemeLength, comma);
		this.data = uri.substring(comma + 1).getBytes();

		if(header.contains(";base64")) {
			this.data = Base64.decode(this.data, Base64.DEFAULT);
		}

		// The type is the text before the first semicolon, so "image/png;base64" gives "image/png"
		// and extension "png". A header with no semicolon is used whole.
		final int semicolon = header.indexOf(';');
		if(semicolon > 0) {
			this.mimeType = header.substring(0, semicolon);
		}
		else {
			this.mimeType = header;
		}
		this.extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(this.mimeType);
	}
}
