/*
 * Lists, counts and saves employees, with paged search where each count query mirrors its page
 * query.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.KaryawanEntity

/** [termasukTerhapus] 1 ikut menghitung/menampilkan karyawan yang terhapus, 0 hanya yang aktif. */
@Dao
interface KaryawanDao {
    /**
     * Includes deleted employees.
     */
    @Query("SELECT * FROM Karyawan ORDER BY nama")
    suspend fun selectAllList(): List<KaryawanEntity>

    /**
     * Finds the row whether deleted or not.
     */
    @Query("SELECT * FROM Karyawan WHERE id = :id")
    suspend fun selectById(id: String): KaryawanEntity?

    @Query("SELECT COUNT(*) FROM Karyawan WHERE (:termasukTerhapus = 1 OR isDeleted = 0)")
    suspend fun countAll(termasukTerhapus: Int): Long

    /**
     * Same WHERE as selectFilteredPaged, so the count is the total the pages add up to; a null nik
     * or jabatan counts as empty text, and an empty q matches all.
     */
    @Query(
        """SELECT COUNT(*) FROM Karyawan WHERE (:termasukTerhapus = 1 OR isDeleted = 0)
        AND (nama LIKE '%' || :q || '%' OR id LIKE '%' || :q || '%' OR IFNULL(nik, '') LIKE '%' || :q || '%'
            OR IFNULL(jabatan, '') LIKE '%' || :q || '%')"""
    )
    suspend fun countFiltered(q: String, termasukTerhapus: Int): Long

    /**
     * Without a search term, sorted by nama like the filtered page.
     */
    @Query("SELECT * FROM Karyawan WHERE (:termasukTerhapus = 1 OR isDeleted = 0) ORDER BY nama LIMIT :limit OFFSET :offset")
    suspend fun selectPaged(limit: Long, offset: Long, termasukTerhapus: Int): List<KaryawanEntity>

    @Query(
        """SELECT * FROM Karyawan WHERE (:termasukTerhapus = 1 OR isDeleted = 0)
        AND (nama LIKE '%' || :q || '%' OR id LIKE '%' || :q || '%' OR IFNULL(nik, '') LIKE '%' || :q || '%'
            OR IFNULL(jabatan, '') LIKE '%' || :q || '%')
        ORDER BY nama LIMIT :limit OFFSET :offset"""
    )
    /**
     * A % or _ in q acts as a LIKE wildcard.
     */
    suspend fun selectFilteredPaged(q: String, limit: Long, offset: Long, termasukTerhapus: Int): List<KaryawanEntity>

    @Upsert
    suspend fun upsert(karyawan: KaryawanEntity)

    @Upsert
    suspend fun upsert(list: List<KaryawanEntity>)
}
