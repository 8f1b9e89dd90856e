package com.belvovio.ddna.controller.exception;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.R;

/**
 * The cloud service refused the account name or password.
 */
public class InvalidCredentialsException extends Exception {

    public enum ERROR { INVALID_CREDENTIALS }

    /**
     * The message is always the invalid-credentials text, whatever error value is passed.
     */
    public InvalidCredentialsException(ERROR error) {
        super(Bit4Application.getAppContext().getString(R.string.invalid_credentials));
    }
}
