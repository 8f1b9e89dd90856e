package com.belvovio.ddna.controller.exception;

/**
 * A PKCS#11 call on the token failed; the code is the CKR_* value it returned.
 */
public class CryptokiException extends Exception {

    private final long code;

    /**
     * The message is looked up from the code once, here, through the application context; the code
     * itself stays readable through getCode.
     */
    public CryptokiException(long code) {
        super(ErrorMessage.getErrorMessage(code));
        this.code = code;
    }

    public long getCode() {
        return code;
    }
}
