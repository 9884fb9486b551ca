/*
 * Holds every setting initialize needs. secretKey is the HMAC signing key, and
 * heartbeatIntervalMillis defaults to 60 000 ms, one minute.
 */
package io.almetro.config

data class AlmeTroConfig(
    val baseUrl: String,
    val publicId: String,
    val secretKey: String,
    val appId: String,
    val deviceName: String,
    val databasePath: String,
    val heartbeatIntervalMillis: Long = 60_000,
    val logLevel: AlmeTroLogLevel = AlmeTroLogLevel.INFO,
)

enum class AlmeTroLogLevel { DEBUG, INFO, ERROR }
