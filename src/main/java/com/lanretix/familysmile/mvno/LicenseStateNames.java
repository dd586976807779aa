/*
 * Converts between licence-state numbers and their stored name strings, using array position plus
 * one as the number. The two methods are inverses, so a state written with toName reads back
 * unchanged through toState.
 */
package com.lanretix.familysmile.mvno;

/**
 * The names of the stored licence states.
 */
final class LicenseStateNames {
    /**
     * Order is meaningful: index i stands for state i + 1, so inserting or reordering names
     * changes the meaning of every stored state.
     */
    private static final String[] STATE_NAMES = { "UNKNOWN", "UNREGISTERED", "LICENSED", "EXPIRED" };

    private LicenseStateNames() {
    }

    /** Licence state number (1 to 4) for its stored name. */
    static int toState(String name) {
        if (name == null) {
            throw new NullPointerException();
        }
        for (int i = 0; i < STATE_NAMES.length; i++) {
            if (STATE_NAMES[i].equals(name)) {
                // Example: "LICENSED" sits at index 2, so this returns 3, and toName(3) gives
                // "LICENSED" back.
                return i + 1;
            }
        }
        throw new IllegalArgumentException("No licence state " + name);
    }

    /** Stored name of a licence state number (1 to 4). */
    static String toName(int state) {
        if (state < 1 || state > STATE_NAMES.length) {
            throw new IllegalArgumentException("No licence state " + state);
        }
        return STATE_NAMES[state - 1];
    }
}
