/*
 * Performs the login exchange: it posts an XML document built from a LoginRequest and reads a
 * server host back from the XML reply. SettingsFetcher.send calls buildDocument for the body,
 * creates a ServerSettings in result.request because the type is LOGIN, and passes a 200 reply to
 * readSettingsResponse, which fills that object's vegaHost. Error bodies are not read and count as
 * handled.
 */
package app.filter;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

import base.Request;

public final class LoginSettingsFetcher extends SettingsFetcher {


	public LoginSettingsFetcher() {
		// The URL is fixed, and LOGIN makes the base class prepare a ServerSettings for the reply.
		super("https://service.example/login/service/login.php", RequestTarget.LOGIN);
	}

	@Override
	protected final Document buildDocument(Request request) {
		// Any other request type throws ClassCastException here, which send catches and turns into
		// a failed result.
		LoginRequest loginRequest = (LoginRequest)request;
		Document document = null;
		DocumentBuilder builder;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			builder = factory.newDocumentBuilder();
			document = builder.newDocument();
			Element parent = document.createElement("parameters");
			document.appendChild(parent);
			Element child = document.createElement("parameter");
			parent.appendChild(child);
			Element element = null;
			Text text = null;
			element = document.createElement("affiliate_key");
			child.appendChild(element);
			text = document.createTextNode(loginRequest.affiliateKey);
			element.appendChild(text);
			element = document.createElement("item_name");
			child.appendChild(element);
			text = document.createTextNode(loginRequest.itemName);
			element.appendChild(text);
			element = document.createElement("carrier_id");
			child.appendChild(element);
			text = document.createTextNode(loginRequest.carrierId);
			element.appendChild(text);
			element = document.createElement("openid");
			child.appendChild(element);
			text = document.createTextNode(loginRequest.openId);
			element.appendChild(text);
			element = document.createElement("version");
			child.appendChild(element);
			text = document.createTextNode(loginRequest.version);
			element.appendChild(text);
			element = document.createElement("subscriber_code");
			child.appendChild(element);
			text = document.createTextNode(loginRequest.subscriberCode);
			element.appendChild(text);
		}
		catch (ParserConfigurationException e) {
			Log.w("NS_Filter", e.toString());
			// On a parser setup failure the method returns null instead of a document.
			document = null;
		}
		return document;
	}

	@Override
	protected final boolean readSettingsResponse(InputStream stream, SettingsResult result) {
		DocumentBuilder builder;
		Document document;
		Element parent;
		Node child;
		NodeList children;
		int length, i, t;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// reject DOCTYPE declarations so that no external entity is resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException e) {
			/* --- not supported by this parser --- */
		}
		try {
			builder = factory.newDocumentBuilder();
			document = builder.parse(stream);
			parent = document.getDocumentElement();
			// The root must be named parameters and contain at least one parameter element, or the
			// reply counts as unparsable.
			if (!"parameters".equals(parent.getNodeName())) {
				Log.w("NS_Filter", "Invalid response: no element 'parameters'.");
				return false;
			}
			children = parent.getElementsByTagName("parameter");
			length = children.getLength();
			if (0 == length) {
				Log.w("NS_Filter", "Invalid response: no element 'parameter'.");
				return false;
			}
			// vega_host is searched anywhere under the root, not only inside parameter, and only
			// the first match is used.
			children = parent.getElementsByTagName("vega_host");
			length = children.getLength();
			if (0 == length) {
				Log.w("NS_Filter", "Invalid response: no element 'vega_host'.");
				return false;
			}
			child = children.item(0);
			children = child.getChildNodes();
			length = children.getLength();
			// Takes the first text child and stores it in the ServerSettings that send created for
			// LOGIN; with no text child, vegaHost keeps its previous value and the method still
			// returns true.
			for (i = 0; i < length; ++i) {
				t = children.item(i).getNodeType();
				if (Node.TEXT_NODE == t) {
					((ServerSettings)result.request).vegaHost = children.item(i).getNodeValue();
					break;
				}
			}
			return true;
		}
		catch (SAXException e) {
			// Every parse failure is logged and returns false, which send turns into succeeded =
			// false.
			Log.w("NS_Filter", e.toString());
			return false;
		}
		catch (IOException e) {
			Log.w("NS_Filter", e.toString());
			return false;
		}
		catch (ParserConfigurationException e) {
			Log.w("NS_Filter", e.toString());
			return false;
		}
		catch (DOMException e) {
			Log.e("NS_Filter", e.toString());
			return false;
		}
		finally {
			// The stream is closed here on every path, so the caller must not use it afterwards.
			try {
				stream.close();
			} 
			catch (IOException e) {
				/* --- ignore --- */
			}
		}
	}

	@Override
	protected final boolean readErrorResponse(InputStream stream, SettingsResult result) {
		// A 503 body is accepted without being read, so such replies stay marked as succeeded.
		return true;
	}
}
