package app.filter;

public final class LoginRequest extends ServiceRequest {


	public String itemName;

	public String carrierId;

	public String openId;

	public String subscriberCode;
}
