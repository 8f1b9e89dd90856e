/*
 * Both reset-PIN calls return the service's answer as an ApiResetPinCustomResult; the
 * implementation shown, ResetPinRepositoryImpl, also turns failures into such a result instead of
 * throwing.
 */
package com.belvovio.ddna.view.resetpin.repository.interfaces

import com.belvovio.ddna.view.resetpin.model.ApiResetPinCustomResult
import com.belvovio.ddna.view.resetpin.network.requests.ResetPinBodyRequest
import com.belvovio.ddna.view.resetpin.network.requests.SendOTPBodyRequest

interface ResetPinRepository {

    suspend fun sendOTP(body: SendOTPBodyRequest): ApiResetPinCustomResult

    suspend fun resetPin(body: ResetPinBodyRequest): ApiResetPinCustomResult
}
