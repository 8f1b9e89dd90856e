/*
 * Passes each request straight to ResetPinApiService and returns its Retrofit Response unchanged.
 * Both calls suspend, so they run inside a coroutine.
 */
package com.belvovio.ddna.view.resetpin.network.api

import com.belvovio.ddna.view.resetpin.network.requests.ResetPinBodyRequest
import com.belvovio.ddna.view.resetpin.network.requests.SendOTPBodyRequest

class ResetPinApiHelper(private val apiService: ResetPinApiService) {

    suspend fun sendOTP(body: SendOTPBodyRequest) = apiService.sendOTP(body)

    suspend fun resetPin(body: ResetPinBodyRequest) = apiService.resetPin(body)
}
