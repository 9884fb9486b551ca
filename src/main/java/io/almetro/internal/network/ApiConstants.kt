/*
 * Collects the relative endpoint paths and HTTP header names for requests to the client API; every
 * path shares the api/client prefix and has no leading slash.
 */
package io.almetro.internal.network

internal object ApiConstants {
    const val DEVICE_REGISTRATION_PATH = "api/client/devices/registration"
    const val DEVICE_RENAME_PATH = "api/client/devices/rename"
    const val DEVICE_CONTEXT_PATH = "api/client/devices/context"
    /**
     * Technical and business event logs are sent to separate endpoints.
     */
    const val TECHNICAL_LOGS_PATH = "api/client/event-logs/technical"
    const val BUSINESS_LOGS_PATH = "api/client/event-logs/business"
    const val HEARTBEAT_PATH = "api/client/systems/heartbeat"

    /**
     * Header: аутентификация по паблик ключу
     */
    const val PUBLIC_ID_HEADER = "X-Public-Id"

    /**
     * Header подписи запроса
     */
    const val SIGNATURE_HEADER = "X-Signature"

    /**
     * Header времени отправки запроса
     */
    const val REQUEST_TIME = "X-Request-Time"
}
