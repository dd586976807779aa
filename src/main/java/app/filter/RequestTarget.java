/*
 * Names which rule section a request concerns, with wire names for the first three.
 */
package app.filter;

/**
 * Which part of the rules a request is about. The first three name the "hash_" tags on the wire.
 */
public enum RequestTarget {
    APP,
    URL,
    SCHEDULE,
    LOGIN,
    BOTH;

    @Override
    public String toString() {
        switch (this) {
            case APP:
                return "app";
            case URL:
                return "url";
            case SCHEDULE:
                return "sch";
            default:
                // LOGIN and BOTH come here, giving "login" and "both".
                return name().toLowerCase();
        }
    }
}
