/*
 * Registers a JCA Signature service for each listed algorithm, with the signing done on the token.
 * Each TokenSignature buffers all input. On sign it hashes the buffer locally with the row's
 * digest, puts the row's fixed prefix bytes in front and passes the result to
 * CryptokiProvider.sign with the key's context and CKA_ID. Verification never touches the token:
 * the same bytes go to the platform signature given to setSignature, which must be set before any
 * verify.
 */
package com.belvovio.ddna.controller.security;

import com.belvovio.ddna.controller.exception.CryptokiException;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Collections;

/**
 * JCA provider of RSA PKCS#1 v1.5 signatures made on the token with a {@link Bit4idPrivateKey}. It
 * claims only that key class, so signatures with other keys keep their own providers.
 */
public class Bit4idSecurityProvider extends Provider {

    private static Signature signature;

    /**
     * Each row holds the service name, the MessageDigest name and the hex prefix placed before the
     * hash. NONEwithRSA has no digest, so its data goes to the token unchanged.
     */
    private static final String[][] ALGORITHMS = {
            {"NONEwithRSA", null, ""},
            {"SHA1withRSA", "SHA-1", "3021300906052b0e03021a05000414"},
            {"SHA256withRSA", "SHA-256", "3031300d060960864801650304020105000420"},
            {"SHA384withRSA", "SHA-384", "3041300d060960864801650304020205000430"},
            {"SHA512withRSA", "SHA-512", "3051300d060960864801650304020305000440"}};

    /** The platform's raw RSA signature, used to verify. */
    public static void setSignature(Signature platformSignature) {
        signature = platformSignature;
    }

    public Bit4idSecurityProvider() {
        super("Bit4id", 1.0, "Token RSA signatures");
        for (String[] a : ALGORITHMS) {
            // newInstance is overridden so that each request builds a new TokenSignature with this
            // row's digest and prefix.
            putService(new Service(this, "Signature", a[0], TokenSignature.class.getName(), null,
                    Collections.singletonMap("SupportedKeyClasses", Bit4idPrivateKey.class.getName())) {
                @Override
                public Object newInstance(Object parameter) {
                    return new TokenSignature(a[1], a[2]);
                }
            });
        }
    }

    /** Digests locally, then has the token sign the DigestInfo (CKM_RSA_PKCS). */
    static class TokenSignature extends SignatureSpi {

        private final String digest;
        private final byte[] prefix;
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        private Bit4idPrivateKey key;

        TokenSignature(String digest, String prefixHex) {
            this.digest = digest;
            // Each pair of hex digits makes one byte, so 38 characters give 19 bytes and the empty
            // NONEwithRSA string gives none.
            prefix = new byte[prefixHex.length() / 2];
            for (int i = 0; i < prefix.length; i++) prefix[i] = (byte) Integer.parseInt(prefixHex.substring(2 * i, 2 * i + 2), 16);
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            if (!(privateKey instanceof Bit4idPrivateKey)) throw new InvalidKeyException("not a token key");
            key = (Bit4idPrivateKey) privateKey;
            // Resetting drops data left from an earlier use, so one instance can be initialized
            // again.
            data.reset();
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            signature.initVerify(publicKey);
            // The key is cleared because verification goes only through the static platform
            // signature.
            key = null;
            data.reset();
        }

        @Override
        protected void engineUpdate(byte b) {
            data.write(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) {
            data.write(b, off, len);
        }

        private byte[] toBeSigned() throws SignatureException {
            try {
                byte[] bytes = data.toByteArray();
                data.reset();
                // With SHA-256 the result is the 19 prefix bytes followed by the 32 hash bytes, 51
                // bytes in all. The buffer is already empty, so the next round starts fresh.
                if (digest == null) return bytes;
                byte[] hash = MessageDigest.getInstance(digest).digest(bytes);
                byte[] info = new byte[prefix.length + hash.length];
                System.arraycopy(prefix, 0, info, 0, prefix.length);
                System.arraycopy(hash, 0, info, prefix.length, hash.length);
                return info;
            } catch (Exception e) {
                throw new SignatureException(e);
            }
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            try {
                // CKM_RSA_PKCS applies the PKCS#1 padding on the token, so only the prefixed hash
                // is sent. A CryptokiException is rethrown as SignatureException, so JCA callers
                // see the standard type.
                return CryptokiProvider.getInstance().sign(key.getContext(), key.getCkaId(), toBeSigned());
            } catch (CryptokiException e) {
                throw new SignatureException(e.getMessage(), e);
            }
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            // The platform signature receives the same prefixed hash the token would have signed.
            signature.update(toBeSigned());
            return signature.verify(sigBytes);
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }
    }
}
