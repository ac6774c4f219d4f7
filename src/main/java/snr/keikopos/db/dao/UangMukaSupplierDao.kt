/*
 * Supplier down payments are listed, recorded against purchase notes and soft-deleted or restored.
 * softDelete and restore flip isDeleted and stamp rowVersion without touching other columns.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.UangMukaSupplierEntity

@Dao
interface UangMukaSupplierDao {
    /**
     * This returns the row even when it is soft-deleted.
     */
    @Query("SELECT * FROM UangMukaSupplier WHERE id = :id")
    suspend fun selectById(id: String): UangMukaSupplierEntity?

    @Query("SELECT * FROM UangMukaSupplier WHERE isDeleted = 0 ORDER BY tanggal")
    suspend fun selectAllList(): List<UangMukaSupplierEntity>

    /** Semua uang muka, termasuk yang terhapus, terbaru dulu. */
    @Query("SELECT * FROM UangMukaSupplier ORDER BY tanggal DESC, id DESC")
    suspend fun selectRiwayat(): List<UangMukaSupplierEntity>

    /**
     * Without an isDeleted filter, soft-deleted down payments are included, oldest first.
     */
    @Query("SELECT * FROM UangMukaSupplier WHERE supplier = :supplier ORDER BY tanggal")
    suspend fun selectBySupplier(supplier: String): List<UangMukaSupplierEntity>

    /** Catat pemakaian uang muka pada nota beli [noTrx]. */
    @Query(
        """UPDATE UangMukaSupplier SET sudahDigunakan = :sudahDigunakan, sisa = :sisa, noTrx = :noTrx,
        lunas = :lunas, rowVersion = :rowVersion WHERE id = :id"""
    )
    /**
     * The caller supplies the computed sisa and lunas values. noTrx is overwritten, so only the
     * last note the payment was used on is kept.
     */
    suspend fun updatePenggunaan(id: String, sudahDigunakan: Double, sisa: Double, noTrx: String, lunas: Boolean, rowVersion: Long)

    @Query("UPDATE UangMukaSupplier SET isDeleted = 1, rowVersion = :rowVersion WHERE id = :id")
    suspend fun softDelete(id: String, rowVersion: Long)

    @Query("UPDATE UangMukaSupplier SET isDeleted = 0, rowVersion = :rowVersion WHERE id = :id")
    suspend fun restore(id: String, rowVersion: Long)

    /**
     * The two upsert overloads differ only in taking one entity or a list.
     */
    @Upsert
    suspend fun upsert(item: UangMukaSupplierEntity)

    @Upsert
    suspend fun upsert(items: List<UangMukaSupplierEntity>)
}
