package app.filter;

import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import base.Request;

/**
 * Base of the requests that post the installed-app list (AppListRequest):
 * parameters/parameter/{affiliate_key, version, apps/app[@name]}.
 */
public abstract class BaseSettingsRequest extends SettingsFetcher {

    public BaseSettingsRequest(String url, RequestTarget type) {
        super(url, type);
    }

    @Override
    protected Document buildDocument(Request request) {
        AppListRequest r = (AppListRequest) request;
        Document dom = null;
        try {
            dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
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
            HashMap<String, String> m = r.apps;
            for (Map.Entry<String, String> entry : m.entrySet()) {
                Element app = dom.createElement("app");
                app.setAttribute("name", entry.getValue());
                apps.appendChild(app);
                app.appendChild(dom.createTextNode(entry.getKey()));
            }
        } catch (ParserConfigurationException e) {
            Log.w("NS_Filter", e.toString());
        }
        return dom;
    }

    @Override
    protected boolean readErrorResponse(InputStream stream, SettingsResult result) {
        return true;
    }
}
