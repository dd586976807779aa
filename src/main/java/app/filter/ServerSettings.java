/*
 * Holds the server host returned by the login exchange and prints it.
 */
package app.filter;

import core.AppRule;

public final class ServerSettings implements AppRule {


	public String vegaHost;

	@Override
	public final String toString() {
		return new StringBuffer()
				.append("Server:\n")
				.append(" " + this.vegaHost + "\n")
				.toString();
	}
}
