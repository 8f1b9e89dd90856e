package com.belvovio.ddna.controller.utils;

/**
 * Small text helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** How many times the needle occurs in the text, without overlaps. */
    public static int getSubstringsOccurrence(String text, String needle) {
        int count = 0;
        for (int i = text.indexOf(needle); i >= 0; i = text.indexOf(needle, i + needle.length())) {
            count++;
        }
        return count;
    }
}
