/*
 * Holds constant data: a one-entry array of content types and two fixed lists of URL strings named
 * for mobile and cable use. This class only declares the values and never reads or matches them.
 */
package com.lanretix.familysmile.mvno;

import java.util.Arrays;
import java.util.List;

public final class EmergencyUrls {
    /**
     * The single entry is the MIME type commonly used for HLS (M3U8) playlists.
     */
    public static final String[] hlsContentTypes = new String[]{"application/x-mpegurl"};
    /**
     * Arrays.asList returns a fixed-size list backed by its array, so add and remove throw
     * UnsupportedOperationException. It holds 19 entries, and most hosts are listed under both
     * http and https. Positions 14 and 15 hold the policy page in both schemes, and that page
     * differs from the one in the cable list.
     */
    public static final List<String> mobileEmergencyUrls =
            Arrays.asList("http://dengon.docomo.ne.jp",
                          "http://dengon.emnet.ne.jp",
                          "http://dengon.ezweb.ne.jp",
                          "http://dengon.softbank.ne.jp",
                          "http://dengon.willcom-inc.com",
                          "http://mobile.operator.example/disaster/saigai",
                          "https://dengon.docomo.ne.jp",
                          "https://dengon.emnet.ne.jp",
                          "https://dengon.ezweb.ne.jp",
                          "https://dengon.softbank.ne.jp",
                          "https://dengon.willcom-inc.com",
                          "http://mobile.operator.example/mobile/anti-disaster/saigai-dengon/",
                          "https://support.operator.example",
                          "https://www.operator.example/app-policy/android/app-policy-abst-SafetyFilterWireless-1.1.html",
                          "http://www.operator.example/app-policy/android/app-policy-abst-SafetyFilterWireless-1.1.html",
                          "https://www.mobilebrand.example/support/",
                          "https://www.mobilebrand.example/mobile/anti-disaster/saigai-dengon/",
                          "http://www.wireless-partner.example",
                          "https://www.wireless-partner.example");
    
    /**
     * Holds 23 entries. The first 17 match the mobile list entry for entry, except at positions 14
     * and 15, which name the cable variant of the policy page. The mobile list's last two entries
     * are left out, and six entries are added instead: three further hosts, each under both
     * schemes. The list is fixed-size in the same way.
     */
    public static final List<String> cableEmergencyUrls =
            Arrays.asList("http://dengon.docomo.ne.jp",
                          "http://dengon.emnet.ne.jp",
                          "http://dengon.ezweb.ne.jp",
                          "http://dengon.softbank.ne.jp",
                          "http://dengon.willcom-inc.com",
                          "http://mobile.operator.example/disaster/saigai",
                          "https://dengon.docomo.ne.jp",
                          "https://dengon.emnet.ne.jp",
                          "https://dengon.ezweb.ne.jp",
                          "https://dengon.softbank.ne.jp",
                          "https://dengon.willcom-inc.com",
                          "http://mobile.operator.example/mobile/anti-disaster/saigai-dengon/",
                          "https://support.operator.example",
                          "https://www.operator.example/app-policy/android/app-policy-abst-SafetyFilterCable-1.1.html",
                          "http://www.operator.example/app-policy/android/app-policy-abst-SafetyFilterCable-1.1.html",
                          "https://www.mobilebrand.example/support/",
                          "https://www.mobilebrand.example/mobile/anti-disaster/saigai-dengon/",
                          "http://support.cable-partner.example",
                          "https://support.cable-partner.example",
                          "http://info.cable-partner.example",
                          "https://info.cable-partner.example",
                          "http://notices.cable-group.example",
                          "https://notices.cable-group.example");
}
