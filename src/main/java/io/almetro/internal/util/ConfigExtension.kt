/*
 * Pairs a given client id with the configured device name, and can only be called with
 * ConfigExtension in scope.
 */
package io.almetro.internal.util

import io.almetro.config.AlmeTroConfig

internal data class DeviceIdentity(val clientId: String, val deviceName: String)

internal object ConfigExtension {
    fun AlmeTroConfig.toIdentity(clientId: String) = DeviceIdentity(clientId, deviceName)
}
