/*
 * Sends heartbeats from a coroutine loop launched in the given scope, each carrying the app id,
 * the registered client id, the current time and an optional device-context snapshot. start
 * launches the loop, and stop cancels it and clears the job. Each pass may wait intervalMillis and
 * then runs the send through the error handler. A completed heartbeat passes the returned server
 * time to the hooks.
 */
package io.almetro.internal.heartbeat

import io.almetro.config.AlmeTroLogLevel
import io.almetro.internal.datasource.remote.RemoteHeartbeatDataSource
import io.almetro.internal.device.DeviceContextProviderSnapshotter
import io.almetro.internal.device.DeviceContextSnapshot
import io.almetro.internal.logging.InternalSdkLogger
import io.almetro.internal.network.dto.HeartbeatRequestDto
import io.almetro.internal.registration.DeviceRegistrationCoordinator
import io.almetro.internal.util.ErrorHandler
import io.almetro.runtime.Clock
import io.almetro.runtime.AlmeTroCoroutineScope
import io.almetro.runtime.AlmeTroHooks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal open class HeartbeatService(
    private val intervalMillis: Long,
    private val sendImmediatelyOnStart: Boolean = false,
    private val appIdProvider: () -> String,
    private val clock: Clock,
    private val hooks: AlmeTroHooks?,
    private val logger: InternalSdkLogger,
    private val registrationCoordinator: DeviceRegistrationCoordinator,
    private val remoteHeartbeatDataSource: RemoteHeartbeatDataSource,
    private val deviceContextProviderSnapshotter: DeviceContextProviderSnapshotter? = null,
    private val coroutineScope: CoroutineScope = AlmeTroCoroutineScope.scope,
) {

    private val errorHandler = ErrorHandler(logger, hooks)
    private var job: Job? = null

    open fun start() {
        // A second start while a job is held does nothing, so only one loop is launched.
        if (job != null) return

        job = coroutineScope.launch {
            var isFirstTick = true

            while (isActive) {
                // With sendImmediatelyOnStart true, the first pass sends at once and later passes
                // wait intervalMillis. With it false, every pass waits, so the first heartbeat
                // goes out one interval after start.
                val shouldWaitBeforeSending = !(sendImmediatelyOnStart && isFirstTick)
                if (shouldWaitBeforeSending) {
                    delay(intervalMillis)
                }

                isFirstTick = false

                errorHandler.runSafelySuspend("heartbeat") {
                    sendHeartbeat()
                }
            }
        }
    }

    open fun stop() {
        job?.cancel()
        // Clearing the job lets a later start launch a fresh loop.
        job = null
    }

    private suspend fun sendHeartbeat() {
        val registration = registrationCoordinator.ensureRegistered()
        // Without a snapshotter, a default DeviceContextSnapshot supplies the geolocation and
        // metadata.
        val snapshot = deviceContextProviderSnapshotter?.snapshot() ?: DeviceContextSnapshot()
        val requestDto = HeartbeatRequestDto(
            sentAtMillis = clock.now(),
            appId = appIdProvider(),
            clientId = registration.clientId,
            geolocationData = snapshot.geolocation,
            metadata = snapshot.metadata,
        )
        val serverTime = remoteHeartbeatDataSource.heartbeat(requestDto)
        logger.log(AlmeTroLogLevel.DEBUG, "Heartbeat completed successfully")
        hooks?.onHeartbeat(serverTime)
    }
}
