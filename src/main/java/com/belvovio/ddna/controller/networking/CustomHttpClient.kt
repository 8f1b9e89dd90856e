/*
 * Builds one OkHttpClient, caches it in this object's nullable fields and shares it with the
 * Retrofit services. The client comes from CustomOkHttpClientBuilder with a list of CA certificate
 * file names to pin. Any certificate, key store or algorithm failure during setup is logged and
 * rethrown as a JSONParserException. Each service getter builds its Retrofit instance on the first
 * call and returns the cached one after that. Whichever of build or createRetrofitForResetPinApi
 * runs first decides which environment the shared client is built for.
 */
package com.belvovio.ddna.controller.networking

import android.content.Context

import com.belvovio.ddna.controller.exception.ErrorMessage
import com.belvovio.ddna.controller.utils.ConfigurationManager
import com.belvovio.ddna.controller.utils.JSONParser
import com.belvovio.ddna.core.Logger
import com.belvovio.ddna.view.newhome.network.api.DownloadSitesApiService
import com.belvovio.ddna.view.resetpin.network.api.ResetPinApiService
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Custom HTTP client shared by the Retrofit API services.
 * It is a singleton, so the HTTP client and the API services are created only once.
 */
object CustomHttpClient {

    /**
     * Shared client, filled lazily by build or createRetrofitForResetPinApi; once set it is never
     * replaced, so environment selectors passed later have no effect on it.
     */
    private var httpClient: OkHttpClient? = null

    private var downloadSitesApiService: DownloadSitesApiService? = null
    private var resetPinApiService: ResetPinApiService? = null

    @JvmStatic
    fun build(context: Context, environmentSelector: EnvironmentSelector?): OkHttpClient {
        if (httpClient == null) {
            httpClient = initializeHttpClient(context, environmentSelector)
        }
        return httpClient!!
    }

    /**
     * Maps a flavour and environment to the certificate file names to pin. For "moict", "loc"
     * reaches the single-name return at the end, "dev" gives two names, and any other or null env
     * gives the production one. Unknown flavours get the five uanataca names.
     */
    private fun getCACertificateNames(
        flavour: String,
        envConfiguration: EnvironmentSelector?,
        isAlternativeServerEnabled: Boolean): Array<String> {

        val certificateName: String

        when (flavour) {
            "animsa" ->  return arrayOf("root.cer", "sub.cer")
            "firmafacil" -> return arrayOf("cj_new_root.cer", "cj_root.cer", "cj_sub.cer", "cj_loc.cer", "cj_dev_root.cer", "cj_dev_sub.cer")
            "moict" -> {
                when (envConfiguration?.env) {
                    "loc" -> certificateName = "jordan_gov_jo_loc.crt"
                    "dev" -> return arrayOf("jordan_gov_jo_dev.cer", "uanataca_root.cer")
                    else -> return arrayOf("jordan_gov_jo_prod.cer")
                }
            }
            else -> return arrayOf("uanataca_root.cer", "uanataca_sub.cer", "uanataca_reset_pin_root.cer","uanataca_reset_pin_sub.cer", "uanataca_reset_pin_loc.cer")
        }

        return arrayOf(certificateName)
    }

    @Throws(JSONParser.JSONParserException::class, IOException::class)
    private fun initializeHttpClient(context: Context, envConfiguration: EnvironmentSelector?, pinCACertificate: Boolean = true): OkHttpClient {
        Logger.debug("----- call initializeHttpClient()")
        Logger.debug("----- pinCACertificate: $pinCACertificate")
        try {
            val certificateNames = getCACertificateNames(
                "firmafacil",
                envConfiguration,
                ConfigurationManager.isAlternativeServerEnabled(context)
            )
            return CustomOkHttpClientBuilder.build(context, envConfiguration, pinCACertificate, certificateNames)
        } catch (e: CertificateException) {
            Logger.error(e)
            e.printStackTrace()
            throw JSONParser.JSONParserException(ErrorMessage.CLOUD_SERVER_CONNECTION_SETUP_FAILED)

        } catch (e: NoSuchAlgorithmException) {
            Logger.error(e)
            e.printStackTrace()
            throw JSONParser.JSONParserException(ErrorMessage.CLOUD_SERVER_CONNECTION_SETUP_FAILED)
        } catch (e: KeyStoreException) {
            Logger.error(e)
            e.printStackTrace()
            throw JSONParser.JSONParserException(ErrorMessage.CLOUD_SERVER_CONNECTION_SETUP_FAILED)
        } catch (e: KeyManagementException) {
            Logger.error(e)
            e.printStackTrace()
            throw JSONParser.JSONParserException(ErrorMessage.CLOUD_SERVER_CONNECTION_SETUP_FAILED)
        }
    }

    fun getDownloadSitesApiService(context: Context): DownloadSitesApiService {
        if (downloadSitesApiService == null) {
            val retrofit: Retrofit = createRetrofitForDownloadSitesApi(context)
            downloadSitesApiService = retrofit.create(DownloadSitesApiService::class.java)
        }
        return downloadSitesApiService!!
    }

    fun getResetPinApiService(
        context: Context,
        environmentSelector: EnvironmentSelector,
        baseUrl: String,
        forceRecreateApiService: Boolean? = false
    ): ResetPinApiService {
        // A null flag counts as false. A rebuild applies the new base URL but still reuses the
        // cached httpClient.
        if (forceRecreateApiService == true || resetPinApiService == null) {
            val retrofit: Retrofit = createRetrofitForResetPinApi(context, environmentSelector, baseUrl)
            resetPinApiService = retrofit.create(ResetPinApiService::class.java)
        }
        return resetPinApiService!!
    }

    /**
     * Creates its own client with no environment selector instead of reading or storing
     * httpClient; the service is cached, so this normally runs once.
     */
    private fun createRetrofitForDownloadSitesApi(context: Context) : Retrofit =
        Retrofit.Builder().baseUrl("https://run.mocky.io/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(initializeHttpClient(context, null)).build()

    private fun createRetrofitForResetPinApi(context: Context, environmentSelector: EnvironmentSelector, baseUrl: String): Retrofit {

        // Builds the shared client only if build has not already done so.
        httpClient = httpClient ?: initializeHttpClient(context,environmentSelector)

        // Lenient Gson accepts slightly malformed JSON. The scalars converter is registered first,
        // so String bodies are read as plain text before Gson is tried.
        val gson: Gson = GsonBuilder()
            .setLenient()
            .create()

        return Retrofit.Builder().baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(httpClient!!).build()
    }
}
