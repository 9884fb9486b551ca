/*
 * Both callbacks have empty default bodies, so apps override only the ones they need.
 */
package io.almetro.runtime

interface AlmeTroHooks {
    fun onHeartbeat(serverTime: Long) {}

    fun onError(operation: String, error: Throwable) {}
}
