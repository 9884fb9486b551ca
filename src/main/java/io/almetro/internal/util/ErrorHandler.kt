/*
 * Runs a suspending block and turns any Exception into an ERROR log entry plus an onError hook
 * call named after the operation, so the caller carries on.
 */
package io.almetro.internal.util

import io.almetro.config.AlmeTroLogLevel
import io.almetro.internal.logging.InternalSdkLogger
import io.almetro.runtime.AlmeTroHooks
import kotlin.coroutines.cancellation.CancellationException

internal class ErrorHandler(private val logger: InternalSdkLogger, private val hooks: AlmeTroHooks?) {
    suspend fun runSafelySuspend(operation: String, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            // Rethrown so coroutine cancellation still propagates instead of being reported as a
            // failure.
            if (e is CancellationException) throw e
            logger.log(AlmeTroLogLevel.ERROR, "$operation failed", e)
            hooks?.onError(operation, e)
        }
    }
}
