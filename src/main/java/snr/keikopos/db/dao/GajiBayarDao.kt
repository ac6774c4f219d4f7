/*
 * Room queries over salary payments in GajiBayar: a full list, an id lookup, a paged search, and
 * single or bulk upserts. The count and page queries of the search share one filter on the date
 * range and on a substring of noTrx, namaKaryawan or keterangan.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.GajiBayarEntity

/** Pembayaran gaji; [dari]/[sampai] kosong berarti tanpa batas tanggal. */
@Dao
interface GajiBayarDao {
    @Query("SELECT * FROM GajiBayar ORDER BY tanggal, noTrx")
    suspend fun selectAllList(): List<GajiBayarEntity>

    @Query("SELECT * FROM GajiBayar WHERE id = :id")
    suspend fun selectById(id: String): GajiBayarEntity?

    @Query(
        """SELECT COUNT(*) FROM GajiBayar WHERE (:dari = '' OR tanggal >= :dari)
        AND (:sampai = '' OR substr(tanggal, 1, 10) <= :sampai)
        AND (noTrx LIKE '%' || :q || '%' OR IFNULL(namaKaryawan, '') LIKE '%' || :q || '%'
            OR IFNULL(keterangan, '') LIKE '%' || :q || '%')"""
    )
    /**
     * The lower bound compares the whole text, but the upper bound compares only the first 10
     * characters, so a 10-character sampai keeps payments at any time that day. Null names and
     * notes are read as empty text.
     */
    suspend fun hitungBayarPagedBo(dari: String, sampai: String, q: String): Long

    @Query(
        """SELECT * FROM GajiBayar WHERE (:dari = '' OR tanggal >= :dari)
        AND (:sampai = '' OR substr(tanggal, 1, 10) <= :sampai)
        AND (noTrx LIKE '%' || :q || '%' OR IFNULL(namaKaryawan, '') LIKE '%' || :q || '%'
            OR IFNULL(keterangan, '') LIKE '%' || :q || '%')
        ORDER BY tanggal DESC, noTrx DESC LIMIT :limit OFFSET :offset"""
    )
    suspend fun selectBayarPagedBo(dari: String, sampai: String, q: String, limit: Int, offset: Int): List<GajiBayarEntity>

    @Upsert
    suspend fun upsert(bayar: GajiBayarEntity)

    @Upsert
    suspend fun upsert(list: List<GajiBayarEntity>)
}
