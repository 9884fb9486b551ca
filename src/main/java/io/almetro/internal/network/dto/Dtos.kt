/*
 * Request and response shapes serialized by Gson. JSON keys and their order follow the property
 * names and declaration order. Null geolocation or metadata fields are left out of the JSON,
 * because Gson skips nulls by default.
 */
package io.almetro.internal.network.dto

internal data class GeolocationDto(val latitude: Double, val longitude: Double)

internal data class DeviceRegistrationRequestDto(
    val createdAt: Long,
    val deviceId: String,
    val name: String,
    val geolocation: GeolocationDto?,
    val technicalAttributes: Map<String, String>?,
)

internal data class DeviceContextUpdateRequestDto(
    val sentAtMillis: Long,
    val clientId: String,
    val geolocationData: GeolocationDto?,
    val metadata: Map<String, String>?,
)

internal data class HeartbeatRequestDto(
    val sentAtMillis: Long,
    val appId: String,
    val clientId: String,
    val geolocationData: GeolocationDto?,
    val metadata: Map<String, String>?,
)

internal data class HeartbeatResponseDto(val serverTime: Long)
