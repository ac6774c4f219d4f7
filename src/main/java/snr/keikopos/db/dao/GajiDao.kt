/*
 * Room queries over salary sheets: GajiHead rows and the GajiDetail lines that share their noTrx.
 * A paged head search has count and page queries that must keep the same filter, and upserts write
 * heads and lines one at a time or in bulk.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.GajiDetailEntity
import snr.keikopos.db.entities.GajiHeadEntity

/** Daftar gaji (GajiHead) dan barisnya (GajiDetail). */
@Dao
interface GajiDao {
    @Query("SELECT * FROM GajiHead ORDER BY periode, noTrx")
    suspend fun selectAllList(): List<GajiHeadEntity>

    @Query("SELECT * FROM GajiHead WHERE noTrx = :noTrx")
    suspend fun selectHeadByNoTrx(noTrx: String): GajiHeadEntity?

    /** Baris aktif daftar gaji [noTrx]. */
    @Query("SELECT * FROM GajiDetail WHERE noTrx = :noTrx AND isDeleted = 0 ORDER BY idx")
    suspend fun selectDetailByNoTrx(noTrx: String): List<GajiDetailEntity>

    /** Semua baris daftar gaji [noTrx], yang terhapus juga. */
    @Query("SELECT * FROM GajiDetail WHERE noTrx = :noTrx ORDER BY idx")
    suspend fun selectDetailSemuaByNoTrx(noTrx: String): List<GajiDetailEntity>

    /**
     * There is no isDeleted filter, so deleted heads are counted too. An empty q matches every
     * head.
     */
    @Query(
        """SELECT COUNT(*) FROM GajiHead WHERE noTrx LIKE '%' || :q || '%' OR periode LIKE '%' || :q || '%'
        OR IFNULL(keterangan, '') LIKE '%' || :q || '%'"""
    )
    suspend fun hitungHeadPagedBo(q: String): Long

    @Query(
        """SELECT * FROM GajiHead WHERE noTrx LIKE '%' || :q || '%' OR periode LIKE '%' || :q || '%'
        OR IFNULL(keterangan, '') LIKE '%' || :q || '%'
        ORDER BY periode DESC, noTrx DESC LIMIT :limit OFFSET :offset"""
    )
    /**
     * Newest periode first, then noTrx descending. offset counts rows, not pages.
     */
    suspend fun selectHeadPagedBo(q: String, limit: Int, offset: Int): List<GajiHeadEntity>

    @Upsert
    suspend fun upsertHead(head: GajiHeadEntity)

    @Upsert
    suspend fun upsertHead(heads: List<GajiHeadEntity>)

    @Upsert
    suspend fun upsertDetail(detail: GajiDetailEntity)

    @Upsert
    suspend fun upsertDetail(details: List<GajiDetailEntity>)
}
