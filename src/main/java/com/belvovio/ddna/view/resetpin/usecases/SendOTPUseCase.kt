/*
 * As an operator invoke, it lets callers write sendOTP(body); the request goes unchanged to
 * repository.sendOTP.
 */
package com.belvovio.ddna.view.resetpin.usecases

import com.belvovio.ddna.view.resetpin.network.requests.SendOTPBodyRequest
import com.belvovio.ddna.view.resetpin.repository.interfaces.ResetPinRepository

class SendOTPUseCase(private val repository: ResetPinRepository) {

    suspend operator fun invoke(body: SendOTPBodyRequest) = repository.sendOTP(body)
}
