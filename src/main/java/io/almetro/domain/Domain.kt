/*
 * A default AppState means no state row is stored yet, so the device is treated as not registered.
 */
package io.almetro.domain

internal data class AppState(val isAlreadyRegistered: Boolean = false, val clientId: String = "")

data class DeviceGeolocationData(val latitude: Double, val longitude: Double)
