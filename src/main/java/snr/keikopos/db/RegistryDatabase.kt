/*
 * Declares the registry database that sits in the base directory beside the per-tenant folders,
 * and a factory for its builder. It holds the UsersMaster, OcrConfig and Promotion tables at
 * schema version 1, and getRegistryDatabaseBuilder configures it like the tenant builder, with the
 * bundled SQLite driver and Dispatchers.IO for queries.
 */
package snr.keikopos.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import kotlinx.coroutines.Dispatchers
import snr.keikopos.db.dao.OcrConfigDao
import snr.keikopos.db.dao.PromotionDao
import snr.keikopos.db.dao.UsersMasterDao
import snr.keikopos.db.entities.OcrConfigEntity
import snr.keikopos.db.entities.PromotionEntity
import snr.keikopos.db.entities.UsersMasterEntity

/** The tenant registry: `{baseDir}/tenant_data.db`. */
@Database(
    entities = [UsersMasterEntity::class, OcrConfigEntity::class, PromotionEntity::class],
    version = 1,
    exportSchema = false,
)
/**
 * A separate Room database from KeikoDatabase, so its tables never appear in a tenant file and its
 * version moves independently of the tenant schema.
 */
abstract class RegistryDatabase : RoomDatabase() {
    abstract fun usersMasterDao(): UsersMasterDao
    abstract fun ocrConfigDao(): OcrConfigDao
    abstract fun promotionDao(): PromotionDao
}

/** A Room builder for the registry at [path], with the driver and the IO dispatcher set. */
fun getRegistryDatabaseBuilder(path: String): RoomDatabase.Builder<RegistryDatabase> =
    Room.databaseBuilder<RegistryDatabase>(name = path)
        .setDriver(BundledSQLiteDriver())
        .setQueryCoroutineContext(Dispatchers.IO)
