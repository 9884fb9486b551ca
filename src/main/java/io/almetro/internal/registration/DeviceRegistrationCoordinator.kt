/*
 * Registers the device with the remote service unless the stored AppState already says it is
 * registered, in which case that state is returned at once. A mutex serializes callers, so once
 * one call succeeds, later callers see the registered state and send no request. The client id is
 * saved as pending before the remote call and marked registered only after that call returns. A
 * call that throws therefore leaves a pending state whose id the next attempt reuses.
 */
package io.almetro.internal.registration

import io.almetro.config.AlmeTroConfig
import io.almetro.domain.AppState
import io.almetro.internal.datasource.local.StateLocalDataSource
import io.almetro.internal.datasource.remote.RemoteDeviceRegistrationDataSource
import io.almetro.internal.device.DeviceContextProviderSnapshotter
import io.almetro.internal.device.DeviceContextSnapshot
import io.almetro.internal.network.dto.DeviceRegistrationRequestDto
import io.almetro.internal.util.ConfigExtension.toIdentity
import io.almetro.runtime.Clock
import io.almetro.runtime.IdGenerator
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DeviceRegistrationCoordinator(
    private val config: AlmeTroConfig,
    private val stateLocalDataSource: StateLocalDataSource,
    private val remoteDeviceRegistrationDataSource: RemoteDeviceRegistrationDataSource,
    private val clock: Clock,
    private val idGenerator: IdGenerator,
    private val deviceContextProviderSnapshotter: DeviceContextProviderSnapshotter? = null,
) {
    private val registrationMutex = Mutex()

    suspend fun ensureRegistered(): AppState = registrationMutex.withLock {
        val appState = stateLocalDataSource.getAppState()
        if (appState.isAlreadyRegistered) {
            return@withLock appState
        }

        // A blank stored id gets a freshly generated one; a non-blank id from an earlier failed
        // attempt is kept.
        val clientId = appState.clientId.ifBlank { idGenerator.generate() }
        val identity = config.toIdentity(clientId)
        // Without a snapshotter, the request carries a default-constructed snapshot.
        val deviceContext = deviceContextProviderSnapshotter?.snapshot() ?: DeviceContextSnapshot()
        val pendingRegistrationState = appState.copy(isAlreadyRegistered = false, clientId = clientId)
        stateLocalDataSource.setAppState(pendingRegistrationState)

        remoteDeviceRegistrationDataSource.deviceRegistration(
            DeviceRegistrationRequestDto(
                createdAt = clock.now(),
                deviceId = clientId,
                name = identity.deviceName,
                geolocation = deviceContext.geolocation,
                technicalAttributes = deviceContext.metadata,
            ),
        )

        val registeredState = pendingRegistrationState.copy(isAlreadyRegistered = true)
        stateLocalDataSource.setAppState(registeredState)
        return registeredState
    }
}
