/*
 * Fun interfaces let callers pass lambdas as a Clock or IdGenerator. The shared scope's
 * SupervisorJob keeps one failing child from cancelling the others.
 */
package io.almetro.runtime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal fun interface Clock { fun now(): Long }

internal fun interface IdGenerator { fun generate(): String }

internal object AlmeTroCoroutineScope {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
