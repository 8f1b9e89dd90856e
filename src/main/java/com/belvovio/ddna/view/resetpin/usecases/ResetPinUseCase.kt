package com.belvovio.ddna.view.resetpin.usecases

import com.belvovio.ddna.model.Profile
import com.belvovio.ddna.model.RemoteProfile
import com.belvovio.ddna.view.resetpin.model.ApiResetPinCustomResult
import com.belvovio.ddna.view.resetpin.network.requests.ResetPinBodyRequest
import com.belvovio.ddna.view.resetpin.repository.interfaces.ResetPinRepository

class ResetPinUseCase(private val repository: ResetPinRepository) {

    /** Sets newPin on the cloud account of the profile; the username goes without its environment prefix. */
    suspend fun resetPin(profile: Profile, otp: String, newPin: String): ApiResetPinCustomResult {
        // Only cloud profiles can reset a PIN; any other Profile throws ClassCastException here.
        val remote = profile as RemoteProfile
        // Each prefix is removed once, wherever it first appears: "dev:mario" gives "mario",
        // "loc:dev:x" gives "x".
        val username = remote.name.replaceFirst("loc:", "").replaceFirst("dev:", "")
        return repository.resetPin(ResetPinBodyRequest(username, remote.password, otp, newPin))
    }
}
