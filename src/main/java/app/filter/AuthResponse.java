/*
 * Adds the subscription check's parsed reply fields to the base success flag and HTTP status. The
 * string fields start empty and the ints at 0, apart from subscriber, until a reply fills them.
 */
package app.filter;

import api.ApiResult;

/**
 * Answer of the subscription check (checkSubscriber.php).
 */
public final class AuthResponse extends ApiResult {

    // The reply body was read and understood.
    public boolean parsed;

    // status of subscribe_info: 0 or 9.
    public int status;

    // is_subscriber: 0 or 1, 10 when empty (not subscribed); -1 until read.
    public int subscriber = -1;

    // The reply's Date header.
    public String date = "";

    public String fsId = "";
    public String rule = "";
    public String carrier = "";
    public String openId = "";
    public String subscriberCode = "";
    public String itemName = "";

    public int appVersion;
}
