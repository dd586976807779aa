/*
 * Posts XML request documents and reports the HTTP status as a SettingsResult, in one of two modes
 * that the constructor fixes. Mode 1, from the url-only constructor, builds a ServiceValueRequest
 * tree and performs the POST itself. Mode 0 builds an AppListRequest tree and leaves sending to
 * the inherited SettingsFetcher send. In both modes the response readers only return a flag: false
 * for mode 0 settings replies, true otherwise. They never read the stream or fill the result.
 */
package app.filter;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import api.ApiResult;
import base.Request;

public class XmlRequestTask extends SettingsFetcher {

    /**
     * Set only by the constructors. buildDocument treats any value other than 0 like 1, and send
     * treats any value other than 1 like 0.
     */
    public final int mode;

    /**
     * Passes a null target to the superclass and selects mode 1, the self-sending path.
     */
    public XmlRequestTask(String url) {
        super(url, null);
        mode = 1;
    }

    // The given type is ignored; APP is always used.
    public XmlRequestTask(String url, RequestTarget type) {
        super(url, RequestTarget.APP);
        mode = 0;
    }

    @Override
    protected final Document buildDocument(Request req) {
        // Mode 0 expects an AppListRequest and every other mode expects a ServiceValueRequest; a
        // mismatched request throws ClassCastException.
        switch (mode) {
            case 0:
                // Create document.
                {
                    AppListRequest r = (AppListRequest) req;

                    DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
                    Document dom = null;
                    try {
                        DocumentBuilder db = df.newDocumentBuilder();
                        dom = db.newDocument();

            /* Build tree.
             <?xml version="1.0" encoding="UTF-8"?>
             <parameters>
                <parameter>
                    <affiliate_key></affiliate_key>
                    <version></version>
                    <apps>
                        <app name="appName">appPackage</app>
                        <app name="appName">appPackage</app>
                    </apps>
                </parameter>
             </parameters>
             */
                        Element params = dom.createElement("parameters");
                        dom.appendChild(params);
                        Element param = dom.createElement("parameter");
                        params.appendChild(param);

                        Element affiliateKey = dom.createElement("affiliate_key");
                        param.appendChild(affiliateKey);
                        affiliateKey.appendChild(dom.createTextNode(r.affiliateKey));

                        Element version = dom.createElement("version");
                        param.appendChild(version);
                        version.appendChild(dom.createTextNode(r.version));

                        Element apps = dom.createElement("apps");
                        param.appendChild(apps);
                        Element app;
                        // The raw map is read as String entries, so a non-String key or value
                        // throws ClassCastException inside the loop. App elements follow HashMap
                        // iteration order, not insertion order.
                        HashMap m = r.apps;
                        Set<Map.Entry<String, String>> es = m.entrySet();
                        for (Map.Entry<String, String> entry : es) {
                            app = dom.createElement("app");
                            // For example, an entry "com.a" mapped to "A" yields <app
                            // name="A">com.a</app>. HashMap keys are unique, so each package
                            // appears once.
                            app.setAttribute("name", entry.getValue());
                            apps.appendChild(app);
                            app.appendChild(dom.createTextNode(entry.getKey()));
                        }

                    } catch (ParserConfigurationException e) {
                        // dom is still null here, so a parser setup failure returns null instead
                        // of a document.
                        Log.w("Sample_Filter", e.toString());
                    }
                    return dom;
                }
            default:
                // Create document.
                {
                    ServiceValueRequest r = (ServiceValueRequest) req;

                    DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
                    Document dom = null;
                    try {
                        DocumentBuilder db = df.newDocumentBuilder();
                        dom = db.newDocument();

                        /* Create tree.
                         <?xml version="1.0" encoding="UTF-8"?>
                         <parameters>
                            <parameter>
                                <affiliate_key></affiliate_key>
                                <registration_id type="2"></registration_id>
                            </parameter>
                         </parameters>
                         */
                        Element params = dom.createElement("parameters");
                        dom.appendChild(params);
                        Element param = dom.createElement("parameter");
                        params.appendChild(param);

                        Element affiliateKey = dom.createElement("affiliate_key");
                        param.appendChild(affiliateKey);
                        affiliateKey.appendChild(dom.createTextNode(r.affiliateKey));

                        Element rId = dom.createElement("registration_id");
                        // The type attribute is the same fixed value for every request.
                        rId.setAttribute("type", "2");
                        param.appendChild(rId);
                        rId.appendChild(dom.createTextNode(r.regId));

                        return dom;
                    } catch (ParserConfigurationException e) {
                        Log.w("Sample_Filter", e.toString());
                    }
                    // Reached only after a ParserConfigurationException, so this returns null.
                    return dom;
                }
        }
    }

    @Override
    public ApiResult send(Request req) {
        // Only mode 1 is handled here; every other mode uses the inherited send.
        switch (this.mode) {
            case 1:
                SettingsResult result = new SettingsResult();

                // Make request.
                OutputStream stream = null;
                HttpURLConnection conn = null;
                try {

                    // Prepare connection.
                    URL u = new URL(url);
                    conn = (HttpURLConnection) (u.openConnection());
                    // Enabling output makes the connection send the request as a POST with the XML
                    // as its body.
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);

                    // Add header.
                    conn.addRequestProperty("User-Agent", getUserAgent());
                    conn.addRequestProperty("Accept", "text/xml");

                    // Write request.
                    stream = conn.getOutputStream();
                    // The identity transformer writes the whole DOM to the request body before the
                    // status is read.
                    TransformerFactory.newInstance().newTransformer()
                            .transform(new DOMSource(buildDocument(req)), new StreamResult(stream));

                    // Read response.
                    int httpStatus = conn.getResponseCode();

                    // Mark that device has been able to connect to Internet.
                    result.succeeded = true;

                    // The response body is never read in this mode, so only succeeded and
                    // responseCode are filled in and the settings fields stay at their defaults.
                    result.responseCode = httpStatus;

                } catch (MalformedURLException ex) {
                    Log.i("Sample_App", "Invalid URL. url=" + url);
                } catch (Exception e) {
                    Log.i("Sample_App", "Failed to request.", e);
                } finally {
                    // The output stream is closed before disconnecting, and close failures are
                    // ignored.
                    if (null != stream) {
                        try {
                            stream.close();
                        } catch (IOException io) {
                            // Ignore.
                        }
                    }
                    if (null != conn) {
                        conn.disconnect();
                    }
                }

                return result;
            default:
                // Mode 0 falls through to the superclass send, which may call buildDocument and
                // the read methods below.
                return super.send(req);
        }
    }

    @Override
    protected boolean readSettingsResponse(InputStream xml, SettingsResult out) {
        // Neither branch reads xml, closes it or fills out; mode 0 reports failure and any other
        // mode reports success.
        switch (this.mode) {
            case 0:
                return false;
            default:
                return true;
        }
    }

    @Override
    protected final boolean readErrorResponse(InputStream xml, SettingsResult out) {
        // Always reports success without reading xml or filling out.
        return true;
    }
}
