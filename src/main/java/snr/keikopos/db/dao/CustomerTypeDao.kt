/*
 * Room queries over CustomerType, ordered by sortOrder and then nama, with active-only and
 * include-deleted lists, lookups by id or nama, and a bulk upsert.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.CustomerTypeEntity

@Dao
interface CustomerTypeDao {
    /** Semua tipe, termasuk yang terhapus. */
    @Query("SELECT * FROM CustomerType ORDER BY sortOrder, nama")
    suspend fun selectAllList(): List<CustomerTypeEntity>

    /**
     * Same order as selectAllList, minus rows flagged isDeleted.
     */
    @Query("SELECT * FROM CustomerType WHERE isDeleted = 0 ORDER BY sortOrder, nama")
    suspend fun selectAllActive(): List<CustomerTypeEntity>

    @Query("SELECT * FROM CustomerType WHERE id = :id")
    suspend fun selectById(id: String): CustomerTypeEntity?

    /** Tipe dengan [nama]; baris aktif didahulukan. */
    @Query("SELECT * FROM CustomerType WHERE nama = :nama ORDER BY isDeleted, rowVersion DESC LIMIT 1")
    suspend fun selectByNama(nama: String): CustomerTypeEntity?

    @Upsert
    suspend fun upsert(items: List<CustomerTypeEntity>)
}
