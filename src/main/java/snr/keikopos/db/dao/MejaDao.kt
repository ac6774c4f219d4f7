/*
 * Reads and saves tables by nomor; deleted rows stay with isDeleted set.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.MejaEntity

@Dao
interface MejaDao {
    /**
     * Live rows only, by nomor.
     */
    @Query("SELECT * FROM Meja WHERE isDeleted = 0 ORDER BY nomor")
    suspend fun selectAll(): List<MejaEntity>

    /**
     * Includes deleted rows.
     */
    @Query("SELECT * FROM Meja ORDER BY nomor")
    suspend fun selectSemuaTermasukTerhapus(): List<MejaEntity>

    /**
     * Returns the row whether deleted or not.
     */
    @Query("SELECT * FROM Meja WHERE id = :id")
    suspend fun selectById(id: String): MejaEntity?

    @Query("SELECT * FROM Meja WHERE nomor = :nomor AND isDeleted = 0")
    suspend fun selectByNomor(nomor: String): MejaEntity?

    @Upsert
    suspend fun upsert(entity: MejaEntity)
}
