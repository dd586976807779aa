/*
 * Two outcomes a URL check can give: load the page or block it.
 */
package core;

/**
 * What to do with a judged URL. PageLoadTask switches on the ordinal: keep the order.
 */
public enum FilterAction {
    ACCEPT,
    BLOCK
}
