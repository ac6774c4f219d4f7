/*
 * Keeps payment rows per SPK: listings, the active payments of one SPK and their total, and upsert
 * by primary key.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.ProductionPaymentEntity

@Dao
interface ProductionPaymentDao {
    @Query("SELECT * FROM ProductionPayment ORDER BY noSpk, tanggal")
    suspend fun selectAllList(): List<ProductionPaymentEntity>

    /**
     * Includes soft-deleted rows, ascending by rowVersion, so the last row holds the highest
     * version.
     */
    @Query("SELECT * FROM ProductionPayment WHERE rowVersion > :lastVersion ORDER BY rowVersion")
    suspend fun selectAfter(lastVersion: Long): List<ProductionPaymentEntity>

    /** Pembayaran aktif SPK [noSpk]. */
    @Query("SELECT * FROM ProductionPayment WHERE noSpk = :noSpk AND isDeleted = 0 ORDER BY tanggal")
    suspend fun selectByNoSpk(noSpk: String): List<ProductionPaymentEntity>

    /** Total pembayaran aktif (DP dan cicilan) SPK [noSpk]. */
    @Query("SELECT IFNULL(SUM(jumlah), 0) FROM ProductionPayment WHERE noSpk = :noSpk AND isDeleted = 0")
    suspend fun sumByNoSpk(noSpk: String): Double

    /**
     * Inserts a new payment or overwrites the row with the same primary key.
     */
    @Upsert
    suspend fun upsert(bayar: ProductionPaymentEntity)
}
