/*
 * Builds immutable usage events only through its three factories, which put the app id in the
 * category and fix the action name. toString renders the whole event on one line.
 */
package com.belvovio.ddna.model;

/**
 * A usage event (category, action, label and outcome) handed to {@code Bit4Application.log}.
 */
public class GAnalyticsEvent {

    private final String category;
    private final String action;
    private final String label;
    private final boolean success;

    private GAnalyticsEvent(String category, String action, String label, boolean success) {
        this.category = category;
        this.action = action;
        this.label = label;
        this.success = success;
    }

    public static GAnalyticsEvent changePIN(String appId, String provider, boolean success) {
        return new GAnalyticsEvent(appId, "change_pin", provider, success);
    }

    public static GAnalyticsEvent unlockPIN(String appId, String provider, boolean success) {
        return new GAnalyticsEvent(appId, "unlock_pin", provider, success);
    }

    public static GAnalyticsEvent authentication(String appId, String provider, String issuer, String host, boolean success) {
        // The label joins three parts with " | ", e.g. provider "P", issuer "I" and host "h" give
        // "P | I | h".
        return new GAnalyticsEvent(appId, "authentication", provider + " | " + issuer + " | " + host, success);
    }

    @Override
    public String toString() {
        // E.g. category "app", action unlock_pin, label "P" and a failed outcome print "app
        // unlock_pin [P] failure".
        return category + " " + action + " [" + label + "] " + (success ? "success" : "failure");
    }
}
