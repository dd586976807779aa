/*
 * Common filter request fields; XmlRequestTask writes affiliateKey and version as elements.
 */
package app.filter;

import base.Request;

public abstract class BaseRequest extends Request {

    public String affiliateKey;
    public String version;
    // Set by the push service; never sent.
    public String subscriber;
}
