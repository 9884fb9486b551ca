/*
 * Thin wrappers that post DTOs through the shared ApiClient. The registration and context-update
 * calls discard the response body, while the heartbeat call parses the response with Gson and
 * returns only its serverTime.
 */
package io.almetro.internal.datasource.remote

import com.google.gson.Gson
import io.almetro.internal.network.ApiClient
import io.almetro.internal.network.ApiConstants
import io.almetro.internal.network.dto.DeviceContextUpdateRequestDto
import io.almetro.internal.network.dto.DeviceRegistrationRequestDto
import io.almetro.internal.network.dto.HeartbeatRequestDto
import io.almetro.internal.network.dto.HeartbeatResponseDto

internal class RemoteDeviceRegistrationDataSource(private val apiClient: ApiClient) {
    suspend fun deviceRegistration(dto: DeviceRegistrationRequestDto) { apiClient.post(ApiConstants.DEVICE_REGISTRATION_PATH, dto) }

    suspend fun updateDeviceContext(dto: DeviceContextUpdateRequestDto) { apiClient.post(ApiConstants.DEVICE_CONTEXT_PATH, dto) }
}

internal class RemoteHeartbeatDataSource(private val apiClient: ApiClient) {
    private val gson = Gson()

    /**
     * A non-2xx status throws from post before parsing. An empty body parses to null, so reading
     * serverTime then throws.
     */
    suspend fun heartbeat(dto: HeartbeatRequestDto) =
        gson.fromJson(apiClient.post(ApiConstants.HEARTBEAT_PATH, dto), HeartbeatResponseDto::class.java).serverTime
}
