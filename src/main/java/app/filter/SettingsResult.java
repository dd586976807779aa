/*
 * Settings reply holding a timestamp and one or several AppRule values, beyond the inherited
 * status fields.
 */
package app.filter;

import api.ApiResult;
import core.AppRule;

public final class SettingsResult extends ApiResult {

    public long timestamp;

    public AppRule request;

    public AppRule[] requests;
}
