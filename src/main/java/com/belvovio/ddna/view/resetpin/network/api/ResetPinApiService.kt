package com.belvovio.ddna.view.resetpin.network.api

import com.belvovio.ddna.view.resetpin.model.ApiResetPinCustomResult
import com.belvovio.ddna.view.resetpin.network.requests.ResetPinBodyRequest
import com.belvovio.ddna.view.resetpin.network.requests.SendOTPBodyRequest

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Paths are relative to the client's base URL.
 */
interface ResetPinApiService {

    /**
     * With a Response return type, a non-2xx status does not throw: body is null and the answer is
     * in errorBody.
     */
    @POST("sendotp")
    suspend fun sendOTP(@Body body: SendOTPBodyRequest): Response<ApiResetPinCustomResult>

    @POST("resetpin")
    suspend fun resetPin(@Body body: ResetPinBodyRequest): Response<ApiResetPinCustomResult>

    /** "true" when the account may reset its PIN with an OTP, "false" when only the PUK unlocks it. */
    @POST("webunlock")
    fun getWebUnlock(@Body body: SendOTPBodyRequest): Call<String>
}
