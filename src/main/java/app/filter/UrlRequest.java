/*
 * Request carrying one URL string as a public field.
 */
package app.filter;

import base.Request;

public final class UrlRequest extends Request {


	/**
	 * URL
	 */
	public String url;
}
