package com.belvovio.ddna.controller.utils;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.controller.exception.ErrorMessage;

import org.json.JSONObject;

/**
 * Reads the cloud service's JSON answers.
 */
public final class JSONParser {

    /** A cloud answer that reports an error (or cannot be read); the code is an {@link ErrorMessage} code. */
    public static class JSONParserException extends Exception {

        private final int code;

        public JSONParserException(int code) {
            // The message is resolved from the code when the exception is created.
            super(ErrorMessage.getMessage(Bit4Application.getAppContext(), code));
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private JSONParser() {
    }

    /** The answer; an "err" other than null becomes a JSONParserException with that code. */
    public static JSONObject parse(JSONObject answer) throws JSONParserException {
        // isNull is true both for a missing "err" and for an explicit null, so only a present
        // non-null value is an error. A non-numeric value becomes CLOUD_GENERIC_ERROR.
        if (!answer.isNull(SignCloudServerUtils.ERR_JSON))
            throw new JSONParserException(answer.optInt(SignCloudServerUtils.ERR_JSON, ErrorMessage.CLOUD_GENERIC_ERROR));
        return answer;
    }
}
