/*
 * Stores what a request class works on: any target is kept as given, and only a String target is
 * also copied to url, so url stays null for a settings target.
 */
package core;

import org.w3c.dom.Document;

import api.ApiResult;
import base.Request;

/**
 * Base of the request classes: holds the target (the request URL, or the settings a checker works
 * on), builds the XML body and sends it.
 */
public abstract class AbstractRequest {

    // The request URL (a String), or the settings object of a checker that never sends.
    protected Object target;

    // The target when it is a URL; subclasses may append their query to it.
    protected String url;

    public AbstractRequest(Object target) {
        this.target = target;
        if (target instanceof String) {
            this.url = (String) target;
        }
    }

    protected String getUserAgent() {
        return "FamilySmile/Android";
    }

    protected abstract Document buildDocument(Request request);

    /**
     * The base send always throws UnsupportedOperationException, so every class that sends must
     * override it.
     */
    public ApiResult send(Request request) {
        throw new UnsupportedOperationException();
    }
}
