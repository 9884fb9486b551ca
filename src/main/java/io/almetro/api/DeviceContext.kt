/*
 * Two public contracts: one lets the app push geolocation and metadata on demand, and the other is
 * implemented by the app so the SDK can pull them.
 */
package io.almetro.api

import io.almetro.domain.DeviceGeolocationData

interface AlmeTroDeviceContextApi {
    suspend fun updateDeviceContext(geolocationData: DeviceGeolocationData?, metadata: Map<String, String>?)
}

interface AlmeTroDeviceContextProvider {
    fun geolocationData(): DeviceGeolocationData?

    fun metadata(): Map<String, String>?
}
