package com.belvovio.ddna.view.resetpin.model

/** The reset-PIN service's answer: status "ok" or "error", and the message to show. */
data class ApiResetPinCustomResult(val status: String, val message: String) {
    companion object {
        /**
         * The status of results made on the device when the service gives no readable answer.
         */
        const val ERROR = "error"
    }
}
