/*
 * Holds finished results per SPK: listings and lookups, and a per-product period total. It also
 * gives the active quantity of one product at one location, which sinkronkanProduksiKeStok
 * compares with stock.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.ProductionResultEntity

@Dao
interface ProductionResultDao {
    @Query("SELECT * FROM ProductionResult ORDER BY noSpk, tanggal")
    suspend fun selectAllList(): List<ProductionResultEntity>

    /**
     * Deleted rows are included, ascending by rowVersion.
     */
    @Query("SELECT * FROM ProductionResult WHERE rowVersion > :lastVersion ORDER BY rowVersion")
    suspend fun selectAfter(lastVersion: Long): List<ProductionResultEntity>

    @Query("SELECT * FROM ProductionResult WHERE id = :id")
    suspend fun selectById(id: String): ProductionResultEntity?

    /** Hasil aktif SPK [noSpk]. */
    @Query("SELECT * FROM ProductionResult WHERE noSpk = :noSpk AND isDeleted = 0 ORDER BY tanggal, id")
    suspend fun selectByNoSpk(noSpk: String): List<ProductionResultEntity>

    /** Jumlah hasil jadi aktif per barang dalam periode, di [lokasi] atau semua lokasi bila null. */
    @Query(
        """SELECT kodeProduk AS kodeBarang, SUM(qty) AS totalQty FROM ProductionResult
        WHERE isDeleted = 0 AND tanggal >= :dari AND substr(tanggal, 1, length(:sampai)) <= :sampai
          AND (:lokasi IS NULL OR kodeLokasi = :lokasi)
        GROUP BY kodeProduk"""
    )
    /**
     * A date-only sampai covers its whole day because tanggal is cut to the length of sampai
     * before comparing. A null lokasi sums every location.
     */
    suspend fun sumQtyByBarangAndPeriode(dari: String, sampai: String, lokasi: String?): List<QtyBarangRow>

    /** Jumlah hasil jadi aktif [kodeProduk] di [lokasi] (lokasi kosong dihitung "TK"). */
    @Query(
        """SELECT IFNULL(SUM(qty), 0) FROM ProductionResult WHERE kodeProduk = :kodeProduk AND isDeleted = 0
        AND IFNULL(NULLIF(TRIM(kodeLokasi), ''), 'TK') = :lokasi"""
    )
    /**
     * A NULL, empty or space-only kodeLokasi counts as TK, the same default
     * sinkronkanProduksiKeStok applies, so those results add to the TK stock. IFNULL returns 0
     * when nothing matches.
     */
    suspend fun sumQtyAktif(kodeProduk: String, lokasi: String): Double

    @Upsert
    suspend fun upsert(hasil: ProductionResultEntity)

    @Upsert
    suspend fun upsert(list: List<ProductionResultEntity>)
}
