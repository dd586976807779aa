package app.filter;

public final class ServiceValueRequest extends ServiceRequest {


	public String value;
}
