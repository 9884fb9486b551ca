/*
 * Builds the SDK's objects once and exposes them through a singleton. initialize creates one
 * clock, logger and API client, and gives that API client to both remote data sources. It passes
 * one DeviceRegistrationCoordinator and the optional snapshotter to both the public device-context
 * API and the heartbeat service. deviceContext must not be read before initialize runs, and
 * shutdown only stops the heartbeat service that initialize started.
 */
package io.almetro

import io.almetro.api.AlmeTroDeviceContextApi
import io.almetro.api.AlmeTroDeviceContextProvider
import io.almetro.config.AlmeTroConfig
import io.almetro.internal.datasource.local.StateLocalDataSource
import io.almetro.internal.datasource.remote.RemoteDeviceRegistrationDataSource
import io.almetro.internal.datasource.remote.RemoteHeartbeatDataSource
import io.almetro.internal.device.AlmeTroDeviceContextApiImpl
import io.almetro.internal.device.DeviceContextProviderSnapshotter
import io.almetro.internal.heartbeat.HeartbeatService
import io.almetro.internal.logging.InternalSdkLogger
import io.almetro.internal.network.ApiClient
import io.almetro.internal.persistence.AlmeTroDatabase
import io.almetro.internal.registration.DeviceRegistrationCoordinator
import io.almetro.runtime.AlmeTroHooks
import io.almetro.runtime.Clock
import java.util.UUID

object AlmeTro {
    /**
     * Being lateinit, reading this before initialize has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var deviceContext: AlmeTroDeviceContextApi
        private set
    /**
     * Stays null until initialize runs, so calling shutdown first does nothing.
     */
    private var heartbeatService: HeartbeatService? = null

    fun initialize(
        config: AlmeTroConfig,
        hooks: AlmeTroHooks? = null,
        deviceContextProvider: AlmeTroDeviceContextProvider? = null,
    ) {
        val clock = Clock { System.currentTimeMillis() }
        val logger = InternalSdkLogger(config.logLevel)
        val apiClient = ApiClient(config, clock)
        val registrationDataSource = RemoteDeviceRegistrationDataSource(apiClient)
        // Null when no provider is given, and that null is handed to both the coordinator and the
        // heartbeat service.
        val snapshotter = deviceContextProvider?.let(::DeviceContextProviderSnapshotter)
        val stateLocalDataSource = StateLocalDataSource(AlmeTroDatabase.open(config.databasePath).appStateDao())
        // The id generator lambda returns a new random UUID string on every call.
        val coordinator = DeviceRegistrationCoordinator(
            config, stateLocalDataSource, registrationDataSource, clock, { UUID.randomUUID().toString() }, snapshotter,
        )
        deviceContext = AlmeTroDeviceContextApiImpl(clock, hooks, logger, coordinator, registrationDataSource)
        // deviceContext is assigned before heartbeats start, and start() runs as part of
        // initialize.
        heartbeatService = HeartbeatService(
            config.heartbeatIntervalMillis, true, { config.appId }, clock, hooks, logger, coordinator,
            RemoteHeartbeatDataSource(apiClient), snapshotter,
        ).apply { start() }
    }

    fun shutdown() {
        heartbeatService?.stop()
    }
}
