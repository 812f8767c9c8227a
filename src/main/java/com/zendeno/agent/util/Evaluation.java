package com.zendeno.agent.util;

import java.util.regex.Pattern;

/**
 * The string comparison rule of heap-query filters, the same one the agent applies.
 */
public final class Evaluation {

    private Evaluation() {
    }

    /**
     * Compares a value with a pattern by a match type code (comm.request.MatchType): 2 contains,
     * 3 starts with, 4 ends with, 5 equals, 6 regular expression (full match). For these codes the
     * result is inverted when negated. Any other code is not a string comparison and gives false.
     * A null value or pattern never matches.
     */
    public static boolean compareString(String value, String pattern, int matchTypeCode, boolean negated) {
        boolean match;
        // Out-of-range codes return before negation applies; a null value with a valid code does
        // go through negation, so negated it gives true.
        if (matchTypeCode < 2 || matchTypeCode > 6) {
            return false;
        }
        if (value == null || pattern == null) {
            match = false;
        } else {
            switch (matchTypeCode) {
            case 2:
                match = value.contains(pattern);
                break;
            case 3:
                match = value.startsWith(pattern);
                break;
            case 4:
                match = value.endsWith(pattern);
                break;
            case 5:
                match = value.equals(pattern);
                break;
            default:
                // The whole value has to match, e.g. pattern "ab" fails on "abc"; an invalid
                // pattern throws PatternSyntaxException.
                match = Pattern.matches(pattern, value);
                break;
            }
        }
        return match != negated;
    }
}
