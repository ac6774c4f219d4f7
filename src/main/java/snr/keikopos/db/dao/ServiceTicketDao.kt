/*
 * Reads ServiceTicket rows: the active ones, the full history newest first, changes after a
 * rowVersion, or one by id. It upserts them singly or in batches.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.ServiceTicketEntity

@Dao
interface ServiceTicketDao {
    /**
     * Returns active tickets only, newest tglMasuk first; unlike selectRiwayat, ties have no fixed
     * order.
     */
    @Query("SELECT * FROM ServiceTicket WHERE isDeleted = 0 ORDER BY tglMasuk DESC")
    suspend fun selectAll(): List<ServiceTicketEntity>

    /** Semua tiket termasuk yang terhapus, terbaru dulu. */
    @Query("SELECT * FROM ServiceTicket ORDER BY tglMasuk DESC, noTicket DESC")
    suspend fun selectRiwayat(): List<ServiceTicketEntity>

    /** Semua tiket (termasuk terhapus) dengan versi baris di atas [rowVersion]. */
    @Query("SELECT * FROM ServiceTicket WHERE rowVersion > :rowVersion ORDER BY rowVersion")
    suspend fun selectAfter(rowVersion: Long): List<ServiceTicketEntity>

    @Query("SELECT * FROM ServiceTicket WHERE id = :id")
    suspend fun selectById(id: String): ServiceTicketEntity?

    @Upsert
    suspend fun upsert(entity: ServiceTicketEntity)

    /**
     * The whole list goes through one upsert call.
     */
    @Upsert
    suspend fun upsertAll(list: List<ServiceTicketEntity>)
}
