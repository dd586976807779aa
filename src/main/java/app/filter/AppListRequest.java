/*
 * Request whose app map XmlRequestTask turns into one app element per entry.
 */
package app.filter;

import java.util.HashMap;

public final class AppListRequest extends BaseRequest {

    // Key is written as an app element's text, value as its name attribute.
    public HashMap apps;
}
