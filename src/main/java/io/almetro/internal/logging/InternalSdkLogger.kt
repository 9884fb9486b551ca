/*
 * Prints a message only when its level is at or above the configured level, using the enum order
 * DEBUG < INFO < ERROR.
 */
package io.almetro.internal.logging

import io.almetro.config.AlmeTroLogLevel

internal class InternalSdkLogger(private val level: AlmeTroLogLevel) {
    fun log(level: AlmeTroLogLevel, message: String, error: Throwable? = null) {
        if (level >= this.level) println("AlmeTro $level: $message" + (error?.let { ": $it" } ?: ""))
    }
}
