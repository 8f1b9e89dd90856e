package com.belvovio.digitsign;

/**
 * Stand-in for the signing library's helpers: the result of a raw signature made by a profile.
 */
public final class Utils {

    private Utils() {
    }

    /** A raw signature and its return code (0 = done, else the token's or the cloud's error code). */
    public static class SignCallbackResult {

        private final int returnCode;
        private final byte[] signature;

        public SignCallbackResult(String message, int returnCode, byte[] signature, int signatureLength) {
            this.returnCode = returnCode;
            this.signature = signature;
        }

        public int getReturnCode() {
            return returnCode;
        }

        public byte[] getSignature() {
            return signature;
        }
    }
}
