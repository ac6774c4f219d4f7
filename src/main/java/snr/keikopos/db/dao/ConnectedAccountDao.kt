/*
 * Room queries over ConnectedAccount: an incremental read by rowVersion, a full list ordered by
 * functionCode, a single-code lookup, and upserts that insert or replace by primary key.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.ConnectedAccountEntity

@Dao
interface ConnectedAccountDao {
    /**
     * Only rows strictly above lastVersion are returned, so passing the highest version already
     * seen yields just the newer rows. id breaks ties so rows with equal versions come in a stable
     * order.
     */
    @Query("SELECT * FROM ConnectedAccount WHERE rowVersion > :lastVersion ORDER BY rowVersion, id")
    suspend fun selectAfter(lastVersion: Long): List<ConnectedAccountEntity>

    @Query("SELECT * FROM ConnectedAccount ORDER BY functionCode")
    suspend fun selectAllList(): List<ConnectedAccountEntity>

    /** The mapping of one function code (case-insensitive); the newest when there are several. */
    @Query("SELECT * FROM ConnectedAccount WHERE functionCode = :functionCode COLLATE NOCASE ORDER BY rowVersion DESC LIMIT 1")
    suspend fun selectByFunctionCode(functionCode: String): ConnectedAccountEntity?

    @Upsert
    suspend fun upsert(akun: ConnectedAccountEntity)

    @Upsert
    suspend fun upsertAll(akun: List<ConnectedAccountEntity>)
}
