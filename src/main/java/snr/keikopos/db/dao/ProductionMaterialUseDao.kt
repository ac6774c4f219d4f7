/*
 * Queries ProductionMaterialUse rows per SPK, by id, incrementally by rowVersion, and summed per
 * material over a period. It writes them with single-row and batch upserts.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.ProductionMaterialUseEntity

@Dao
interface ProductionMaterialUseDao {
    @Query("SELECT * FROM ProductionMaterialUse ORDER BY noSpk, idx")
    suspend fun selectAllList(): List<ProductionMaterialUseEntity>

    /**
     * Soft-deleted rows are included; ascending rowVersion puts the highest version last.
     */
    @Query("SELECT * FROM ProductionMaterialUse WHERE rowVersion > :lastVersion ORDER BY rowVersion")
    suspend fun selectAfter(lastVersion: Long): List<ProductionMaterialUseEntity>

    @Query("SELECT * FROM ProductionMaterialUse WHERE id = :id")
    suspend fun selectById(id: String): ProductionMaterialUseEntity?

    /** Bahan aktif SPK [noSpk]. */
    @Query("SELECT * FROM ProductionMaterialUse WHERE noSpk = :noSpk AND isDeleted = 0 ORDER BY idx")
    suspend fun selectByNoSpk(noSpk: String): List<ProductionMaterialUseEntity>

    /** Jumlah bahan aktif terpakai per barang dalam periode, di [lokasi] atau semua lokasi bila null. */
    @Query(
        """SELECT kodeBahan AS kodeBarang, SUM(qty) AS totalQty FROM ProductionMaterialUse
        WHERE isDeleted = 0 AND tanggal >= :dari AND substr(tanggal, 1, length(:sampai)) <= :sampai
          AND (:lokasi IS NULL OR kodeLokasi = :lokasi)
        GROUP BY kodeBahan"""
    )
    /**
     * dari is compared whole, but tanggal is cut to the length of sampai, so a date-only sampai
     * keeps every time on that day. A null lokasi disables the location filter. kodeBahan is
     * aliased to kodeBarang so the rows map to QtyBarangRow.
     */
    suspend fun sumQtyByBarangAndPeriode(dari: String, sampai: String, lokasi: String?): List<QtyBarangRow>

    @Upsert
    suspend fun upsert(bahan: ProductionMaterialUseEntity)

    @Upsert
    suspend fun upsert(list: List<ProductionMaterialUseEntity>)
}
