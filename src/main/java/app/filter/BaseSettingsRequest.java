package app.filter;

import java.io.InputStream;

import org.w3c.dom.Document;

import base.Request;

/**
 * Base of the requests that post the installed-app list (AppListRequest).
 */
public abstract class BaseSettingsRequest extends SettingsFetcher {

    public BaseSettingsRequest(String url, RequestTarget type) {
        super(url, type);
    }

    /** The same body as XmlRequestTask's app-list upload (mode 0). */
    @Override
    protected Document buildDocument(Request request) {
        return new XmlRequestTask(url, RequestTarget.APP).buildDocument(request);
    }

    @Override
    protected boolean readErrorResponse(InputStream stream, SettingsResult result) {
        return true;
    }
}
