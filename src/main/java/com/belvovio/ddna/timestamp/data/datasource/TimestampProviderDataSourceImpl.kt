/*
 * Persists timestamp providers in a private SharedPreferences file: the whole list as one Gson
 * JSON array under one key, and the last used provider's name under another. Every load parses the
 * stored string again and every save rewrites the entire list.
 */
package com.belvovio.ddna.timestamp.data.datasource

import android.content.Context
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.google.gson.Gson

/** Keeps the timestamp providers, as a JSON list, and the last used provider's name in the app's preferences. */
class TimestampProviderDataSourceImpl(context: Context) {

    /**
     * Uses the application context, so the preferences held here do not keep a reference to the
     * caller's activity.
     */
    private val preferences = context.applicationContext
        .getSharedPreferences("timestamp_providers", Context.MODE_PRIVATE)

    private val gson = Gson()

    fun loadProviders(): List<TimestampProviderModel> {
        val json = preferences.getString(KEY_PROVIDERS, null) ?: return emptyList()
        return gson.fromJson(json, Array<TimestampProviderModel>::class.java).toList()
    }

    fun saveProviders(providers: List<TimestampProviderModel>) {
        preferences.edit().putString(KEY_PROVIDERS, gson.toJson(providers)).apply()
    }

    /**
     * apply writes to disk asynchronously but updates the in-memory values at once; putting null
     * removes the key, so the getter then returns null.
     */
    var lastUsedProviderName: String?
        get() = preferences.getString(KEY_LAST_USED, null)
        set(value) = preferences.edit().putString(KEY_LAST_USED, value).apply()

    private companion object {
        const val KEY_PROVIDERS = "providers"
        const val KEY_LAST_USED = "last_used"
    }
}
