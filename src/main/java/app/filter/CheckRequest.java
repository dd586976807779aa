package app.filter;

import request.Request;

public final class CheckRequest extends Request {

    public String termId;
    public String password;
}
