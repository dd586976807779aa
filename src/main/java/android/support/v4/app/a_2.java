package android.support.v4.app;

/**
 * String building helper.
 */
public final class a_2 {
    private a_2() {
    }

    public static StringBuilder b(String s) {
        return new StringBuilder(s);
    }
}
