/*
 * Holds four read-only sets of short dial strings that the call filter checks against. Each number
 * appears in two sets, one used for incoming or current calls and one for dialling, so the two
 * directions can be changed separately. Wrapping with unmodifiableSet makes any add or remove
 * throw UnsupportedOperationException. HashSet membership is decided by equals, so a number
 * matches only when it is stored exactly as it is looked up.
 */
package com.lanretix.familysmile.mvno;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Fixed numbers the telephone filter treats specially. Emergency numbers (police, coast guard,
 * fire and ambulance) are never ended, and an outgoing call to one lifts the filter for that call so
 * a call back rings through. The disaster message dial is always allowed.
 */
public final class NumberLists {
    // Incoming or current calls from these numbers are never ended.
    public static final Set<String> exemptNumbers =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("110", "118", "119")));
    // Service numbers that are never ended either.
    public static final Set<String> serviceNumbers =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("171")));
    // Dialling one of these lifts the filter until the call ends.
    public static final Set<String> passThroughNumbers =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("110", "118", "119")));
    // Dialling one of these is never blocked.
    public static final Set<String> allowedNumbers =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("171")));

    /**
     * Private constructor: only the static sets are used.
     */
    private NumberLists() {
    }
}
