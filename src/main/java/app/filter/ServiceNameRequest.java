/*
 * Request carrying a single hash value on top of BaseRequest.
 */
package app.filter;

public final class ServiceNameRequest extends BaseRequest {


	public String hash;
}
