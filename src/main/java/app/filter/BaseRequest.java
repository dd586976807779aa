package app.filter;

import request.Request;

public abstract class BaseRequest extends Request {

    public String affiliateKey;
    public String version;
}
