package android.arch.lifecycle;

/**
 * String helpers and the names of the stored licence states.
 */
public final class y_2 {
    private static final String[] STATE_NAMES = { "UNKNOWN", "UNREGISTERED", "LICENSED", "EXPIRED" };

    private y_2() {
    }

    public static String b(String a, String b) {
        return a + b;
    }

    public static void c(Object x) {
        if (x == null) {
            throw new NullPointerException();
        }
    }

    /** Licence state number (1 to 4) for its stored name. */
    public static int e(String name) {
        if (name == null) {
            throw new NullPointerException();
        }
        for (int i = 0; i < STATE_NAMES.length; i++) {
            if (STATE_NAMES[i].equals(name)) {
                return i + 1;
            }
        }
        throw new IllegalArgumentException("No licence state " + name);
    }

    /** Stored name of a licence state number (1 to 4). */
    public static String d(int state) {
        if (state < 1 || state > STATE_NAMES.length) {
            throw new IllegalArgumentException("No licence state " + state);
        }
        return STATE_NAMES[state - 1];
    }
}
