/*
 * Password check outcome: passed only for result text OK, with optional reason.
 */
package app.filter;

import api.ApiResult;

public final class CheckResult extends ApiResult {

    public boolean passed;
    public String reason;
}
