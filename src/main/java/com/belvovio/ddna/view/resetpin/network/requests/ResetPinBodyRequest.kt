package com.belvovio.ddna.view.resetpin.network.requests

/** Sets a new PIN on the account, proved by the OTP sent before. */
data class ResetPinBodyRequest(val username: String, val password: String, val otp: String, val newPin: String)
