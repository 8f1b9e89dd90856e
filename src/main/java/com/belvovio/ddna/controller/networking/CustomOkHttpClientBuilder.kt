/*
 * Creates an OkHttpClient that either keeps the platform's default trust or, when pinning is asked
 * for, trusts only CA certificates read from named asset files. The assets are parsed into an
 * in-memory KeyStore. That store backs a TrustManager and an SSLContext, and both are handed to
 * the builder.
 */
package com.belvovio.ddna.controller.networking

import android.content.Context

import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

/**
 * Builds the OkHttp client; with pinning on, TLS servers are trusted only when their chain ends at
 * one of the named CA certificates shipped in the app's assets.
 */
object CustomOkHttpClientBuilder {

    @Throws(CertificateException::class, NoSuchAlgorithmException::class, KeyStoreException::class,
        KeyManagementException::class, IOException::class)
    fun build(context: Context, envConfiguration: EnvironmentSelector?, pinCACertificate: Boolean,
              certificateName: Array<String>): OkHttpClient {
        val builder = OkHttpClient.Builder()
        // Without pinning, the certificate names are never read.
        if (!pinCACertificate) return builder.build()
        val factory = CertificateFactory.getInstance("X.509")
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // Loading with nulls makes an empty store, so the asset certificates are the only trust
        // anchors. Each asset's file name becomes its alias.
        keyStore.load(null, null)
        for (name in certificateName) {
            context.assets.open(name).use { keyStore.setCertificateEntry(name, factory.generateCertificate(it)) }
        }
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(keyStore)
        // The cast fails if the first manager is not an X509TrustManager. OkHttp needs this same
        // manager next to the socket factory to check server chains.
        val trustManager = trustManagerFactory.trustManagers[0] as X509TrustManager
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf(trustManager), null)
        return builder.sslSocketFactory(sslContext.socketFactory, trustManager).build()
    }
}
