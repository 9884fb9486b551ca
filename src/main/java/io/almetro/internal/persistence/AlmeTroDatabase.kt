/*
 * Room schema for one app_state table that holds registration state. The DAO reads the first row
 * SELECT * returns and writes with REPLACE, so a write with an existing id overwrites that row.
 * open builds the database at the given file path with the bundled SQLite driver.
 */
package io.almetro.internal.persistence

import androidx.room.*
import androidx.sqlite.driver.bundled.BundledSQLiteDriver

@Entity(tableName = "app_state")
internal data class AppStateEntity(@PrimaryKey val id: Int, val isAlreadyRegistered: Boolean, val clientId: String)

@Dao
internal interface AppStateDao {
    @Query("SELECT * FROM app_state")
    suspend fun get(): AppStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun set(state: AppStateEntity)
}

@Database(entities = [AppStateEntity::class], version = 3, exportSchema = false)
internal abstract class AlmeTroDatabase : RoomDatabase() {
    abstract fun appStateDao(): AppStateDao

    companion object {
        fun open(path: String) = Room.databaseBuilder<AlmeTroDatabase>(path)
            .setDriver(BundledSQLiteDriver())
            .addMigrations(MIGRATION_2_3)
            .build()
    }
}
