package com.belvovio.ddna.timestamp.data.repository

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel

interface TimestampProviderRepository {

    fun getAll(): List<TimestampProviderModel>

    fun count(): Int

    /**
     * Adds the provider, or replaces the one stored as [previousName]. Names are unique: false when
     * another provider already has the name.
     */
    fun save(provider: TimestampProviderModel, previousName: String?): Boolean

    /**
     * False when no provider has that name.
     */
    fun delete(name: String): Boolean

    /**
     * Null when none was set or the saved name matches no provider.
     */
    fun getLastUsedProvider(): TimestampProviderModel?

    fun setLastUsedProvider(provider: TimestampProviderModel)
}
