/*
 * Request carrying a single regId value on top of BaseRequest.
 */
package app.filter;

public final class ServiceValueRequest extends BaseRequest {


	public String regId;
}
