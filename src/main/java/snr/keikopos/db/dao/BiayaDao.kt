/*
 * Room queries for cost master rows, identified by kode. Rows are soft-deleted and can be read by
 * change order through rowVersion.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.BiayaEntity

@Dao
interface BiayaDao {
    /** Biaya aktif. */
    @Query("SELECT * FROM Biaya WHERE isDeleted = 0 ORDER BY kode")
    suspend fun selectAllList(): List<BiayaEntity>

    /** Biaya dengan rowVersion di atas [version], termasuk yang terhapus. */
    @Query("SELECT * FROM Biaya WHERE rowVersion > :version ORDER BY rowVersion")
    suspend fun selectAfter(version: Long): List<BiayaEntity>

    /**
     * Returns the row whatever its isDeleted value.
     */
    @Query("SELECT * FROM Biaya WHERE id = :id")
    suspend fun selectById(id: String): BiayaEntity?

    /** Biaya dengan [kode]; baris aktif didahulukan. */
    @Query("SELECT * FROM Biaya WHERE kode = :kode ORDER BY isDeleted, rowVersion DESC LIMIT 1")
    suspend fun selectByKode(kode: String): BiayaEntity?

    /** Biaya yang kode atau namanya memuat [query]; baris terhapus ikut bila [termasukTerhapus] = 1. */
    @Query(
        "SELECT * FROM Biaya WHERE (:termasukTerhapus = 1 OR isDeleted = 0) " +
            "AND (kode LIKE '%' || :query || '%' OR nama LIKE '%' || :query || '%') ORDER BY kode"
    )
    /**
     * termasukTerhapus is an Int flag: 1 includes deleted rows, and any other value keeps only
     * live ones. An empty query matches every row whose kode or nama is non-null.
     */
    suspend fun selectFiltered(query: String, termasukTerhapus: Int = 0): List<BiayaEntity>

    @Upsert
    suspend fun upsert(item: BiayaEntity)
}
