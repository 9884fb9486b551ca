/*
 * Sends the caller's geolocation and metadata for this device to the server, first making sure the
 * device is registered so the request can carry its client id. The whole call runs through the
 * error handler built from the logger and hooks, and the success log line is reached only after
 * the remote update returns.
 */
package io.almetro.internal.device

import io.almetro.api.AlmeTroDeviceContextApi
import io.almetro.config.AlmeTroLogLevel
import io.almetro.domain.DeviceGeolocationData
import io.almetro.internal.datasource.remote.RemoteDeviceRegistrationDataSource
import io.almetro.internal.logging.InternalSdkLogger
import io.almetro.internal.network.dto.DeviceContextUpdateRequestDto
import io.almetro.internal.registration.DeviceRegistrationCoordinator
import io.almetro.internal.util.ErrorHandler
import io.almetro.runtime.Clock
import io.almetro.runtime.AlmeTroHooks

internal class AlmeTroDeviceContextApiImpl(
    private val clock: Clock,
    private val hooks: AlmeTroHooks?,
    private val logger: InternalSdkLogger,
    private val registrationCoordinator: DeviceRegistrationCoordinator,
    private val remoteDeviceRegistrationDataSource: RemoteDeviceRegistrationDataSource,
) : AlmeTroDeviceContextApi {

    private val errorHandler = ErrorHandler(logger, hooks)

    override suspend fun updateDeviceContext(
        geolocationData: DeviceGeolocationData?,
        metadata: Map<String, String>?,
    ) = errorHandler.runSafelySuspend("updateDeviceContext") {
        // Registration comes first because the request needs the client id it returns; if this
        // step throws, nothing is sent.
        val appState = registrationCoordinator.ensureRegistered()
        val dto = DeviceContextUpdateRequestDto(
            sentAtMillis = clock.now(),
            clientId = appState.clientId,
            geolocationData = geolocationData?.toDto(),
            metadata = metadata,
        )

        remoteDeviceRegistrationDataSource.updateDeviceContext(dto)
        logger.log(AlmeTroLogLevel.INFO, "Device context updated")
    }
}
