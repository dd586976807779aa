/*
 * Holds a constant and a non-greedy pattern for ${...} placeholders.
 */
package app.util;

import java.util.regex.Pattern;

public final class PlaceholderPattern {
    public static final int DEFAULT_VALUE = 0;

    // Matches ${...} placeholders.
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(.*?)\\}");
}
