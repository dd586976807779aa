package app.filter;

public final class ServiceNameRequest extends ServiceRequest {


	public String name;
}
