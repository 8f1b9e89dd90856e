/*
 * Implements ResetPinRepository over ResetPinApiHelper. Both calls go through call, which turns
 * every Response or caught Exception into an ApiResetPinCustomResult, so callers get a result
 * instead of an exception.
 */
package com.belvovio.ddna.view.resetpin.repository

import com.belvovio.ddna.view.resetpin.model.ApiResetPinCustomResult
import com.belvovio.ddna.view.resetpin.network.api.ResetPinApiHelper
import com.belvovio.ddna.view.resetpin.network.requests.ResetPinBodyRequest
import com.belvovio.ddna.view.resetpin.network.requests.SendOTPBodyRequest
import com.belvovio.ddna.view.resetpin.repository.interfaces.ResetPinRepository
import com.google.gson.Gson

import retrofit2.Response

class ResetPinRepositoryImpl(private val apiHelper: ResetPinApiHelper) : ResetPinRepository {

    override suspend fun sendOTP(body: SendOTPBodyRequest) = call { apiHelper.sendOTP(body) }

    override suspend fun resetPin(body: ResetPinBodyRequest) = call { apiHelper.resetPin(body) }

    /**
     * The service's answer, also when it comes with an HTTP error status; a call that fails
     * becomes an error result carrying the failure's message.
     */
    private suspend fun call(request: suspend () -> Response<ApiResetPinCustomResult>): ApiResetPinCustomResult =
        try {
            val response = request()
            // Order of choice: a successful parsed body, then an error body parsed with Gson, then
            // an "error" result with the HTTP reason phrase. For example, a 400 answer whose error
            // body holds status and message comes back as that status and message.
            response.body()
                ?: response.errorBody()?.string()?.let { Gson().fromJson(it, ApiResetPinCustomResult::class.java) }
                ?: ApiResetPinCustomResult(ApiResetPinCustomResult.ERROR, response.message())
        } catch (e: Exception) {
            // When the exception has no message, its toString stands in as the message.
            ApiResetPinCustomResult(ApiResetPinCustomResult.ERROR, e.message ?: e.toString())
        }
}
