/*
 * Reads, counts and saves employee cash advances. The Bo pair includes voided rows, while the
 * other pair keeps only live ones. In each pair the count and the page share one WHERE, so the
 * counts match the pages.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.KasBonKaryawanEntity

/** Kas bon karyawan (tabel KasBonKaryawan); [dari]/[sampai] kosong berarti tanpa batas tanggal. */
@Dao
interface KasBonDao {
    /**
     * Returns the row whether voided or not.
     */
    @Query("SELECT * FROM KasBonKaryawan WHERE id = :id")
    suspend fun selectById(id: String): KasBonKaryawanEntity?

    /** Kas bon aktif seorang karyawan. */
    @Query("SELECT * FROM KasBonKaryawan WHERE karyawanId = :karyawanId AND isDeleted = 0 ORDER BY tanggal")
    suspend fun selectByKaryawan(karyawanId: String): List<KasBonKaryawanEntity>

    /**
     * The end bound is compared with the first 10 characters of tanggal, so a bare-date sampai
     * takes in every time on that day.
     */
    @Query(
        """SELECT COUNT(*) FROM KasBonKaryawan WHERE (:dari = '' OR tanggal >= :dari)
        AND (:sampai = '' OR substr(tanggal, 1, 10) <= :sampai)
        AND (noTrx LIKE '%' || :q || '%' OR IFNULL(namaKaryawan, '') LIKE '%' || :q || '%'
            OR IFNULL(keterangan, '') LIKE '%' || :q || '%')"""
    )
    suspend fun hitungBonPagedBo(dari: String, sampai: String, q: String): Long

    @Query(
        """SELECT * FROM KasBonKaryawan WHERE (:dari = '' OR tanggal >= :dari)
        AND (:sampai = '' OR substr(tanggal, 1, 10) <= :sampai)
        AND (noTrx LIKE '%' || :q || '%' OR IFNULL(namaKaryawan, '') LIKE '%' || :q || '%'
            OR IFNULL(keterangan, '') LIKE '%' || :q || '%')
        ORDER BY tanggal DESC, noTrx DESC LIMIT :limit OFFSET :offset"""
    )
    /**
     * Includes voided rows; newest first, with noTrx breaking ties within one tanggal.
     */
    suspend fun selectBonPagedBo(dari: String, sampai: String, q: String, limit: Int, offset: Int): List<KasBonKaryawanEntity>

    /** Jumlah kas bon aktif seperti [selectBonPaged]. */
    @Query(
        """SELECT COUNT(*) FROM KasBonKaryawan WHERE isDeleted = 0 AND (:dari = '' OR tanggal >= :dari)
        AND (:sampai = '' OR substr(tanggal, 1, 10) <= :sampai)
        AND (noTrx LIKE '%' || :q || '%' OR IFNULL(namaKaryawan, '') LIKE '%' || :q || '%'
            OR IFNULL(keterangan, '') LIKE '%' || :q || '%')"""
    )
    suspend fun hitungBonPaged(dari: String, sampai: String, q: String): Long

    /** Kas bon aktif (tanpa yang di-void) untuk daftar kas. */
    @Query(
        """SELECT * FROM KasBonKaryawan WHERE isDeleted = 0 AND (:dari = '' OR tanggal >= :dari)
        AND (:sampai = '' OR substr(tanggal, 1, 10) <= :sampai)
        AND (noTrx LIKE '%' || :q || '%' OR IFNULL(namaKaryawan, '') LIKE '%' || :q || '%'
            OR IFNULL(keterangan, '') LIKE '%' || :q || '%')
        ORDER BY tanggal DESC, noTrx DESC LIMIT :limit OFFSET :offset"""
    )
    /**
     * A null namaKaryawan or keterangan counts as empty text, so with an empty q no row drops out
     * on those columns.
     */
    suspend fun selectBonPaged(dari: String, sampai: String, q: String, limit: Int, offset: Long): List<KasBonKaryawanEntity>

    @Upsert
    suspend fun upsert(kasBon: KasBonKaryawanEntity)

    /**
     * Inserts or replaces each row by primary key, in one call.
     */
    @Upsert
    suspend fun upsert(list: List<KasBonKaryawanEntity>)
}
