package com.belvovio.ddna.view.resetpin.network.requests

/** Asks the reset-PIN service to send an OTP to the account's owner. */
data class SendOTPBodyRequest(val username: String, val password: String)
