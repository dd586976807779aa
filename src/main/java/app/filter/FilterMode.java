/*
 * Names the three commands the category server accepts.
 */
package app.filter;

/**
 * Command sent to the category server: judge a URL, or only log a URL the local lists decided.
 */
public enum FilterMode {
    CHECK,
    LOG_EXCLUDE,
    LOG_INCLUDE
}
