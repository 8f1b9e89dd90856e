package com.belvovio.bit4signtool.sign;

/** Stand-in for the signing library's hook to the key: signs a DER DigestInfo (RSA PKCS#1 v1.5). */
public interface ExternalSigner {

    byte[] sign(byte[] digestInfo) throws SignerException;

    /** The key refused to sign; code is the token's or the service's error code. */
    class SignerException extends Exception {

        private final long code;

        public SignerException(long code) {
            super("Signature refused, code " + code);
            this.code = code;
        }

        public long getCode() {
            return code;
        }
    }
}
