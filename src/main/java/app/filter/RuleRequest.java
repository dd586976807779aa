/*
 * Holds the request body for fetching rules as public fields that a caller fills in. The three
 * hashes let the server decide which sections to send back, and cannotShrink overrides that
 * choice.
 */
package app.filter;

import java.util.HashMap;

/**
 * Body of getAllRule.php: the stored section hashes and the device's details.
 */
public final class RuleRequest extends BaseRequest {

    public String appHash;
    public String urlHash;
    public String scheduleHash;
    public String model;
    public String carrier;
    public String manufacturer;
    public String phoneNumber;
    public String regId;
    public String preset;
    public String membership;
    // "1" asks for every section whatever the hashes say.
    public String cannotShrink;

    // Package name -> app label.
    public HashMap<String, String> apps;
}
