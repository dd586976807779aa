/*
 * Values that PasswordCheckTask URL-encodes as the term_id and password query parameters.
 */
package app.filter;

import base.Request;

public final class CheckRequest extends Request {

    public String termId;
    public String password;
}
