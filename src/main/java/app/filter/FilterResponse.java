/*
 * Mutable result of one FilterClient.checkUrl call, filled in as the exchange proceeds.
 */
package app.filter;

public final class FilterResponse {

	public boolean answered = false;

	public int responseCode;
	public String status;
	public String judge;
}
