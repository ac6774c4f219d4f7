/*
 * Reads a ticket's items in urutan order, either active only or including deleted and voided
 * items. restoreByNoTicket clears both isDeleted and status for the whole ticket at once, and
 * stamps every item with one rowVersion.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.TicketItemEntity

@Dao
interface TicketItemDao {
    /** Item aktif tiket: tidak terhapus dan tidak dibatalkan ([TicketItemEntity.status] 0). */
    @Query("SELECT * FROM TicketItem WHERE noTicket = :noTicket AND isDeleted = 0 AND status = 0 ORDER BY urutan")
    suspend fun selectByTicket(noTicket: String): List<TicketItemEntity>

    /**
     * No isDeleted or status filter is applied, so deleted and voided items appear alongside
     * active ones in urutan order.
     */
    @Query("SELECT * FROM TicketItem WHERE noTicket = :noTicket ORDER BY urutan")
    suspend fun selectByTicketTermasukVoid(noTicket: String): List<TicketItemEntity>

    /** Menghidupkan kembali semua item tiket dengan versi baris [versi]. */
    @Query("UPDATE TicketItem SET isDeleted = 0, status = 0, rowVersion = :versi WHERE noTicket = :noTicket")
    suspend fun restoreByNoTicket(noTicket: String, versi: Long)

    /**
     * Writes one item by primary key, inserting it or replacing the stored row.
     */
    @Upsert
    suspend fun upsert(entity: TicketItemEntity)

    /**
     * Each item in the list is inserted or replaced by primary key.
     */
    @Upsert
    suspend fun upsertAll(list: List<TicketItemEntity>)
}
