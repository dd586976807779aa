/*
 * Checks a password against a fixed HTTPS endpoint. It sends termId and password as URL-encoded
 * GET parameters and reads an XML info reply into a CheckResult. send builds the query, opens the
 * connection and records the HTTP status. For a 200 reply with a non-zero length it hands the
 * stream to parseResponse, which reads the result and reason children through getChildText.
 * buildDocument plays no part in this GET path.
 */
package app.filter;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import core.AbstractRequest;
import api.ApiResult;
import base.Request;

public final class PasswordCheckTask extends AbstractRequest {

    public PasswordCheckTask() {
        super("https://service.example/login/service/checkPassword.php");
    }

    /**
     * send never calls this, and any caller gets an AbstractMethodError.
     */
    @Override
    protected Document buildDocument(Request r) {
        throw new AbstractMethodError();
    }

    private boolean parseResponse(InputStream xml, CheckResult out) {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Don't resolve external entities from the server's response.
        try {
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException unsupported) {
            // The parser doesn't support these features.
        }
        try {
            DocumentBuilder b = f.newDocumentBuilder();
            Document d = b.parse(xml);
            Element info = d.getDocumentElement();
            String tag = info.getNodeName();
            // Any root element other than info fails the parse and leaves out unchanged.
            if (!"info".equals(tag)) {
                Log.w("Sample_Filter", "Invalid response: no element 'info'.");
                return false;
            }

            // Save result.
            String r = getChildText(info, "result");
            // passed is true only for the exact text OK. reason is null when its child is missing
            // or has no text node, and empty when that element has no children.
            out.passed = r.equals("OK");
            out.reason = getChildText(info, "reason");


        } catch (SAXException e) {
            Log.w("Sample_Filter", e.toString());
            return false;
        } catch (IOException e) {
            Log.w("Sample_Filter", e.toString());
            return false;
        } catch (ParserConfigurationException e) {
            Log.w("Sample_Filter", e.toString());
            return false;
        } catch (DOMException e) {
            Log.e("Sample_Filter", e.toString());
            return false;
        } finally {
            // The stream is closed here on every path, so the caller must not read it again; close
            // errors are swallowed.
            try {
                xml.close();
            } catch (IOException closeEx) {
            }
        }

        return true;
    }

    /**
     * Takes the first direct child element with the given name and returns the value of its first
     * text child. It returns "" when that element is empty and null when the element is missing or
     * holds no text node. For example, <result><b/>OK</result> yields OK, while <result/> yields
     * "".
     */
    private String getChildText(Element node, String name) {

        Node child = node.getFirstChild();
        Element target = null;
        while (child != null) {
            if (Node.ELEMENT_NODE == child.getNodeType()
                    && child.getNodeName().equals(name)) {
                target = (Element) child;
                break;
            }
            child = child.getNextSibling();
        }

        if (target != null) {
            child = target.getFirstChild();
            if (child == null) {
                return "";
            } else {
                while (child != null) {
                    if (Node.TEXT_NODE == child.getNodeType()) {
                        return child.getNodeValue();
                    }
                    child = child.getNextSibling();
                }
            }
        }

        // Return null on failure.
        return null;
    }

    /**
     * A null value is sent as the literal text null. Anything else is form-encoded as UTF-8, so a
     * space becomes + and & becomes %26. Every Java platform must support UTF-8, so the catch only
     * satisfies the checked exception.
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return "null";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final ApiResult send(Request req) {
        CheckResult result = new CheckResult();

        // Build URL.
        CheckRequest r = (CheckRequest) req;
        String baseUrl = url;
        // For example, termId "a b" and password "x&y" produce the query
        // ?term_id=a+b&password=x%26y.
        String query = baseUrl + "?term_id=" + encodeParam(r.termId) + "&password=" + encodeParam(r.password);

        // Make request.
        HttpURLConnection conn = null;
        try {
            URL u = new URL(query);
            conn = (HttpURLConnection) (u.openConnection());
            // Only the connect timeout is set here; reads use the connection's default timeout.
            conn.setConnectTimeout(30000);

            conn.addRequestProperty("User-Agent", getUserAgent());

            // Reading the status sends the request and waits for the reply headers, so a network
            // failure surfaces here.
            int httpStatus = conn.getResponseCode();

            // Mark that device has been able to connect to Internet.
            result.succeeded = true;

            // succeeded is already true for any status, including error statuses, because a reply
            // was received.
            result.responseCode = httpStatus;

            // Read response.
            if (HttpURLConnection.HTTP_OK == httpStatus
                    && 0 != conn.getContentLength()) {
                // A content length of -1 (unknown) still passes the check. parseResponse's return
                // value is ignored, so a bad body leaves passed false while succeeded stays true.
                InputStream in = conn.getInputStream();
                parseResponse(in, result);
            }

        } catch (MalformedURLException ex) {
            // The query holds the password, so only the base URL is logged.
            Log.i("Sample_App", "Invalid URL. url=" + baseUrl);
        } catch (SocketException e) {
            Log.i("Sample_App", "Failed to request.", e);
            // Only a SocketException sets a reason; other exceptions leave reason null.
            result.reason = "network_down";
        } catch (Exception e) {
            Log.i("Sample_App", "Failed to request.", e);
        } finally {
            // The connection is released on every path, including after exceptions.
            if (null != conn) {
                conn.disconnect();
            }
        }

        return result;
    }
}
