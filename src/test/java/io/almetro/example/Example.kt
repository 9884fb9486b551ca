/*
 * Runnable demo that takes the base URL, public id and secret key from args and sends one context
 * update. It lets the 1 000 ms heartbeat run for 3.5 seconds, then stops it. runBlocking is needed
 * because updateDeviceContext suspends.
 */
package io.almetro.example

import io.almetro.AlmeTro
import io.almetro.api.AlmeTroDeviceContextProvider
import io.almetro.config.AlmeTroConfig
import io.almetro.domain.DeviceGeolocationData
import io.almetro.runtime.AlmeTroHooks
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
    val config = AlmeTroConfig(args[0], args[1], args[2], "app", "Example", "target/example.db", 1_000)
    AlmeTro.initialize(config, object : AlmeTroHooks {
        override fun onHeartbeat(serverTime: Long) = println("Server time $serverTime")
        override fun onError(operation: String, error: Throwable) = println("$operation: $error")
    }, object : AlmeTroDeviceContextProvider {
        override fun geolocationData() = DeviceGeolocationData(55.7, 37.6)
        override fun metadata() = mapOf("os" to "linux")
    })
    AlmeTro.deviceContext.updateDeviceContext(DeviceGeolocationData(59.9, 30.3), mapOf("screen" to "main"))
    // 3 500 ms at a 1 000 ms interval leaves room for about three heartbeat ticks before shutdown.
    delay(3_500)
    AlmeTro.shutdown()
}
