/*
 * Room migration from schema 2 to 3 that rebuilds app_state as a single-row table keyed by id 1.
 * It copies the preferred old row into a new table, drops the old table and renames the new one
 * into its place.
 */
package io.almetro.internal.persistence

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal val MIGRATION_2_3 = object : Migration(2, 3) {
    // Example: old rows (id 7, not registered, '') and (id 4, registered, 'abc') leave only (1, 1,
    // 'abc'); an empty old table leaves the new one empty.
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL(
            """
            CREATE TABLE IF NOT EXISTS app_state_new (
                id INTEGER NOT NULL,
                isAlreadyRegistered INTEGER NOT NULL,
                clientId TEXT NOT NULL,
                PRIMARY KEY(id)
            )
            """.trimIndent()
        )

        // Оставляем одну запись: приоритет у зарегистрированной с непустым clientId
        connection.execSQL(
            """
            INSERT INTO app_state_new (id, isAlreadyRegistered, clientId)
            SELECT 1, isAlreadyRegistered, clientId
            FROM app_state
            ORDER BY
                CASE
                    WHEN isAlreadyRegistered = 1 AND clientId != '' THEN 0
                    ELSE 1
                END,
                id DESC
            LIMIT 1
            """.trimIndent()
        )

        connection.execSQL("DROP TABLE app_state")
        connection.execSQL("ALTER TABLE app_state_new RENAME TO app_state")
    }
}
