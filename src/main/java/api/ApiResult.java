/*
 * Carries whether a request reached the server and its HTTP status.
 */
package api;

/**
 * Outcome of one request: whether it went through, and the HTTP status.
 */
public class ApiResult {

    // The request reached the server and a status line came back.
    public boolean succeeded;

    public int responseCode;
}
