/*
 * Upserts SaldoAkun balance rows in batches and soft-deletes a period's active rows. Only those
 * rows get the new version, so rows already deleted keep theirs.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.SaldoAkunEntity

@Dao
interface SaldoAkunDao {
    @Upsert
    suspend fun upsertBatch(saldo: List<SaldoAkunEntity>)

    /** Tombstones the closing balances of one period. */
    @Query("UPDATE SaldoAkun SET isDeleted = 1, rowVersion = :versi WHERE bulan = :bulan AND tahun = :tahun AND isDeleted = 0")
    suspend fun tombstonePeriode(bulan: Int, tahun: Int, versi: Long)
}
