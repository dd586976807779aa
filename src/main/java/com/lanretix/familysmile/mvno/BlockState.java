/*
 * Lists the three filtering states that can be reported.
 */
package com.lanretix.familysmile.mvno;

/**
 * Filtering state reported to the old app watcher.
 */
public enum BlockState {
    EMPTY, INACTIVE, ACTIVE
}
