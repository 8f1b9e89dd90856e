/*
 * Sorts profiles by their toString text, ignoring case, and negates the result for descending
 * order.
 */
package com.belvovio.ddna.controller;

import com.belvovio.ddna.model.Profile;

import java.util.Comparator;

/**
 * Orders profiles by their shown name, ascending or descending.
 */
public class ProfileComparator implements Comparator<Profile> {

    private final boolean ascending;

    public ProfileComparator(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public int compare(Profile a, Profile b) {
        int order = a.toString().compareToIgnoreCase(b.toString());
        // Negating is fine here, because compareToIgnoreCase returns character or length
        // differences and never Integer.MIN_VALUE.
        return ascending ? order : -order;
    }
}
