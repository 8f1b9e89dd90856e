package com.belvovio.ddna.view.newhome.network.api

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The dynamic list of sites shown on the home page, for one country: `{"sites":[{url, icon, label}]}`.
 */
interface DownloadSitesApiService {

    /**
     * Relative to the client's base URL; the country goes as ?country=...
     */
    @GET("v3/sites")
    fun getSites(@Query("country") country: String): Call<JsonObject>
}
