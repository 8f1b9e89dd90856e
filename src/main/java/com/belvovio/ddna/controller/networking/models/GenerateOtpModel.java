/*
 * Holds the cloud service's reply to an OTP request: the phone number the SMS went to, kept in a
 * nested AdditionalData object. Both objects are immutable once built.
 */
package com.belvovio.ddna.controller.networking.models;

/**
 * The cloud service's answer to an OTP request: where the SMS went.
 */
public class GenerateOtpModel {

    public static class AdditionalData {
        private final String number;

        public AdditionalData(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }

    private final AdditionalData additionalData;

    public GenerateOtpModel(AdditionalData additionalData) {
        this.additionalData = additionalData;
    }

    public AdditionalData getAdditionalData() {
        return additionalData;
    }
}
