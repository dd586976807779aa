/*
 * Mutable result that a URL check fills in: handled starts false, action starts null and details
 * starts empty.
 */
package core;

import java.util.HashMap;

/**
 * Result of judging a URL: whether a judgement was made, the action, and the details
 * ("judge" = category, "response", "status").
 */
public final class FilterDecision {

    public boolean handled;

    public FilterAction action;

    public HashMap details = new HashMap();
}
