package com.belvovio.ddna.controller.security;

import android.content.Context;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.interfaces.RSAKey;

/**
 * An RSA private key that stays on the token: only its modulus and CKA_ID are known here; a
 * Signature made with it goes through {@link Bit4idSecurityProvider} to the token.
 */
public class Bit4idPrivateKey implements PrivateKey, RSAKey {

    /**
     * Being transient, the Context is not serialized, so a deserialized key has a null context.
     */
    private final transient Context context;
    private final BigInteger modulus;
    private final byte[] ckaId;

    public Bit4idPrivateKey(Context context, BigInteger modulus, byte[] ckaId) {
        this.context = context;
        this.modulus = modulus;
        this.ckaId = ckaId;
    }

    public Context getContext() {
        return context;
    }

    public byte[] getCkaId() {
        return ckaId;
    }

    @Override
    public BigInteger getModulus() {
        return modulus;
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    /**
     * The format and encoding are null because the private value never leaves the token; only the
     * modulus and CKA_ID are held here.
     */
    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
