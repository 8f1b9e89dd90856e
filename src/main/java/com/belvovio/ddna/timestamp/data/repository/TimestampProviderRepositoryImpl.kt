/*
 * Applies the provider rules on top of the data source, with no cache: each operation reloads the
 * full list, changes it in memory and writes it back whole. Names act as keys, so save and delete
 * also keep the stored last-used name in step.
 */
package com.belvovio.ddna.timestamp.data.repository

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSourceImpl

class TimestampProviderRepositoryImpl(
    private val dataSource: TimestampProviderDataSourceImpl
) : TimestampProviderRepository {

    override fun getAll(): List<TimestampProviderModel> = dataSource.loadProviders()

    override fun count(): Int = getAll().size

    override fun save(provider: TimestampProviderModel, previousName: String?): Boolean {
        val providers = getAll().toMutableList()
        // The provider being edited is exempt, so saving under its own name passes; e.g. with A
        // and B stored, saving a provider named B with previousName A fails.
        if (providers.any { it.name == provider.name && it.name != previousName }) {
            return false
        }
        val index = providers.indexOfFirst { it.name == previousName }
        // When no stored name matches previousName, as for a new provider, the provider is
        // appended.
        if (index >= 0) providers[index] = provider else providers.add(provider)
        dataSource.saveProviders(providers)
        // Renaming the last-used provider moves the last-used name along with it.
        if (previousName != null && dataSource.lastUsedProviderName == previousName) {
            dataSource.lastUsedProviderName = provider.name
        }
        return true
    }

    override fun delete(name: String): Boolean {
        val providers = getAll()
        // Every provider with that name is removed; if none is removed, the result is false and
        // nothing is written.
        val remaining = providers.filter { it.name != name }
        if (remaining.size == providers.size) {
            return false
        }
        dataSource.saveProviders(remaining)
        if (dataSource.lastUsedProviderName == name) {
            dataSource.lastUsedProviderName = null
        }
        return true
    }

    override fun getLastUsedProvider(): TimestampProviderModel? {
        val name = dataSource.lastUsedProviderName
        // Null when the stored name is no longer in the list.
        return getAll().firstOrNull { it.name == name }
    }

    override fun setLastUsedProvider(provider: TimestampProviderModel) {
        dataSource.lastUsedProviderName = provider.name
    }
}
