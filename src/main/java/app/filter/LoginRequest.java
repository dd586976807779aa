/*
 * Holds the login fields that LoginSettingsFetcher writes into its XML request.
 */
package app.filter;

public final class LoginRequest extends BaseRequest {


	public String itemName;

	public String carrierId;

	public String openId;

	public String subscriberCode;
}
