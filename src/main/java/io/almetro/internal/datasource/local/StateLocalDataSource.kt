/*
 * Maps between the stored row and AppState. Reads fall back to AppState() when no row exists, and
 * every write uses id 1, so REPLACE keeps one row.
 */
package io.almetro.internal.datasource.local

import io.almetro.domain.AppState
import io.almetro.internal.persistence.AppStateDao
import io.almetro.internal.persistence.AppStateEntity

internal class StateLocalDataSource(private val dao: AppStateDao) {
    suspend fun getAppState() = dao.get()?.let { AppState(it.isAlreadyRegistered, it.clientId) } ?: AppState()

    suspend fun setAppState(state: AppState) = dao.set(AppStateEntity(1, state.isAlreadyRegistered, state.clientId))
}
