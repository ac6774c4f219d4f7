/*
 * Lists and counts Rekanan rows, optionally including deleted ones. It searches text over nama,
 * jenisProses, kontak and telepon, and pages with LIMIT and OFFSET.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.RekananEntity

/** [termasukTerhapus] 1 ikut menghitung/menampilkan rekanan yang terhapus, 0 hanya yang aktif. */
@Dao
interface RekananDao {
    @Query("SELECT * FROM Rekanan ORDER BY nama")
    suspend fun selectAllList(): List<RekananEntity>

    /**
     * Deleted rows are returned regardless of termasukTerhapus, ascending by rowVersion.
     */
    @Query("SELECT * FROM Rekanan WHERE rowVersion > :lastVersion ORDER BY rowVersion")
    suspend fun selectAfter(lastVersion: Long): List<RekananEntity>

    @Query("SELECT * FROM Rekanan WHERE id = :id")
    suspend fun selectById(id: String): RekananEntity?

    @Query("SELECT COUNT(*) FROM Rekanan WHERE (:termasukTerhapus = 1 OR isDeleted = 0)")
    suspend fun countAll(termasukTerhapus: Int): Long

    /**
     * This must keep the same WHERE clause as selectFilteredPaged, or the counts stop matching the
     * pages. q is wrapped in % on both sides, so it matches anywhere in a field. An empty q
     * matches every row, because IFNULL turns missing fields into empty text that '%%' accepts.
     */
    @Query(
        """SELECT COUNT(*) FROM Rekanan WHERE (:termasukTerhapus = 1 OR isDeleted = 0)
        AND (nama LIKE '%' || :q || '%' OR IFNULL(jenisProses, '') LIKE '%' || :q || '%'
            OR IFNULL(kontak, '') LIKE '%' || :q || '%' OR IFNULL(telepon, '') LIKE '%' || :q || '%')"""
    )
    suspend fun countFiltered(q: String, termasukTerhapus: Int): Long

    /**
     * Pages run in nama order, and offset is the number of rows skipped; for example, limit 20
     * with offset 40 gives the third page.
     */
    @Query("SELECT * FROM Rekanan WHERE (:termasukTerhapus = 1 OR isDeleted = 0) ORDER BY nama LIMIT :limit OFFSET :offset")
    suspend fun selectPaged(limit: Long, offset: Long, termasukTerhapus: Int): List<RekananEntity>

    @Query(
        """SELECT * FROM Rekanan WHERE (:termasukTerhapus = 1 OR isDeleted = 0)
        AND (nama LIKE '%' || :q || '%' OR IFNULL(jenisProses, '') LIKE '%' || :q || '%'
            OR IFNULL(kontak, '') LIKE '%' || :q || '%' OR IFNULL(telepon, '') LIKE '%' || :q || '%')
        ORDER BY nama LIMIT :limit OFFSET :offset"""
    )
    suspend fun selectFilteredPaged(q: String, limit: Long, offset: Long, termasukTerhapus: Int): List<RekananEntity>

    @Upsert
    suspend fun upsert(rekanan: RekananEntity)
}
