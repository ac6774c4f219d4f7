/*
 * Reads and writes ResepHead rows, and derives the next noResep from the highest number already
 * stored under a day's prefix.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.ResepHeadEntity

@Dao
interface ResepHeadDao {
    /** Semua resep (termasuk terhapus) dengan versi baris di atas [rowVersion]. */
    @Query("SELECT * FROM ResepHead WHERE rowVersion > :rowVersion ORDER BY rowVersion")
    suspend fun selectAfter(rowVersion: Long): List<ResepHeadEntity>

    @Query("SELECT * FROM ResepHead WHERE id = :id")
    suspend fun selectById(id: String): ResepHeadEntity?

    /** Resep aktif dengan tanggal resep dalam rentang (batas tanggal saja mencakup hari penuh). */
    @Query(
        """SELECT * FROM ResepHead WHERE isDeleted = 0 AND substr(tglResep, 1, 10) >= substr(:dari, 1, 10)
        AND substr(tglResep, 1, 10) <= substr(:sampai, 1, 10) ORDER BY tglResep"""
    )
    /**
     * Only the first ten characters of both sides are compared, so any time part on dari or sampai
     * is ignored.
     */
    suspend fun selectByPeriode(dari: String, sampai: String): List<ResepHeadEntity>

    @Query("SELECT MAX(noResep) FROM ResepHead WHERE noResep LIKE :prefix || '%'")
    suspend fun getMaxNoResepWithPrefix(prefix: String): String?

    @Upsert
    suspend fun upsert(entity: ResepHeadEntity)
}

/**
 * Nomor resep berikutnya untuk [tanggal] (`yyyyMMdd`): `R<tanggal>-<urut 4 digit>`, urut dilanjutkan dari
 * nomor tertinggi hari itu (termasuk resep terhapus, agar nomor tidak terpakai ulang).
 */
suspend fun nomorResepBerikutnya(dao: ResepHeadDao, tanggal: String): String {
    val prefix = "R$tanggal-"
    // Example: when the highest stored number under the prefix ends in 0041, urut is 41 and the
    // result ends in 0042. With no match, or a suffix that is not a plain integer, urut is 0 and
    // the result ends in 0001.
    val urut = dao.getMaxNoResepWithPrefix(prefix)?.removePrefix(prefix)?.toIntOrNull() ?: 0
    // padStart only widens numbers below four digits; it never shortens.
    return prefix + (urut + 1).toString().padStart(4, '0')
}
