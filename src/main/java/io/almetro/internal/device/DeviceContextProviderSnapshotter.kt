/*
 * Calls the provider again on every snapshot, so each snapshot holds the values current at that
 * moment. The public geolocation type is converted to its network DTO.
 */
package io.almetro.internal.device

import io.almetro.api.AlmeTroDeviceContextProvider
import io.almetro.domain.DeviceGeolocationData
import io.almetro.internal.network.dto.GeolocationDto

internal data class DeviceContextSnapshot(val geolocation: GeolocationDto? = null, val metadata: Map<String, String>? = null)

internal fun DeviceGeolocationData.toDto() = GeolocationDto(latitude, longitude)

internal class DeviceContextProviderSnapshotter(private val provider: AlmeTroDeviceContextProvider) {
    fun snapshot() = DeviceContextSnapshot(provider.geolocationData()?.toDto(), provider.metadata())
}
