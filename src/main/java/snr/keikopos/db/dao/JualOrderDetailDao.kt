/*
 * Reads and writes the lines of a sales order, tied to the head by noOrder and kept in idx order;
 * voided lines stay in the table with isDeleted set.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.JualOrderDetailEntity

@Dao
interface JualOrderDetailDao {
    /**
     * Leaves out voided lines; an unknown noOrder gives an empty list.
     */
    @Query("SELECT * FROM JualOrderDetail WHERE noOrder = :noOrder AND isDeleted = 0 ORDER BY idx")
    suspend fun selectByOrder(noOrder: String): List<JualOrderDetailEntity>

    /** Baris aktif dari SO aktif bertanggal [dari]..[sampai]; `sampai` tanpa jam mencakup seluruh hari itu. */
    @Query(
        """SELECT d.* FROM JualOrderDetail d JOIN JualOrderHead h ON h.noOrder = d.noOrder
        WHERE d.isDeleted = 0 AND h.isDeleted = 0 AND h.tanggal >= :dari
          AND substr(h.tanggal, 1, length(:sampai)) <= :sampai
        ORDER BY h.tanggal, d.noOrder, d.idx"""
    )
    suspend fun selectDetailsByPeriod(dari: String, sampai: String): List<JualOrderDetailEntity>

    /**
     * Removes every line of the order outright, voided ones too, rather than marking them.
     */
    @Query("DELETE FROM JualOrderDetail WHERE noOrder = :noOrder")
    suspend fun deleteByOrder(noOrder: String)

    @Upsert
    suspend fun upsert(item: JualOrderDetailEntity)

    @Upsert
    suspend fun upsertAll(items: List<JualOrderDetailEntity>)
}
