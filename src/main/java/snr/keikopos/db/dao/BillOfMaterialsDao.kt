/*
 * Room queries for bill-of-materials rows, which link a finished product to its ingredients and
 * process steps. Lists are ordered by product, then process order, then ingredient code. The paged
 * select and its count share one filter so that page totals match.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.BillOfMaterialsEntity

/** [termasukTerhapus] 1 ikut menghitung/menampilkan baris BOM yang terhapus, 0 hanya yang aktif. */
@Dao
interface BillOfMaterialsDao {
    /**
     * Returns all rows, deleted ones included.
     */
    @Query("SELECT * FROM BillOfMaterials ORDER BY produkJadi, urutanProses, kodeBahan")
    suspend fun selectAllList(): List<BillOfMaterialsEntity>

    @Query("SELECT * FROM BillOfMaterials WHERE id = :id")
    suspend fun selectById(id: String): BillOfMaterialsEntity?

    /** Bahan aktif satu produk jadi. */
    @Query("SELECT * FROM BillOfMaterials WHERE produkJadi = :produkJadi AND isDeleted = 0 ORDER BY urutanProses, kodeBahan")
    suspend fun selectByProduk(produkJadi: String): List<BillOfMaterialsEntity>

    /**
     * Returns the highest version across all rows, deleted ones included, or null on an empty
     * table.
     */
    @Query("SELECT MAX(rowVersion) FROM BillOfMaterials")
    suspend fun getMaxRowVersion(): Long?

    @Query(
        """SELECT COUNT(*) FROM BillOfMaterials WHERE (:termasukTerhapus = 1 OR isDeleted = 0)
        AND (produkJadi LIKE '%' || :q || '%' OR kodeBahan LIKE '%' || :q || '%' OR IFNULL(namaProses, '') LIKE '%' || :q || '%')"""
    )
    /**
     * The text search covers product, ingredient code and process name; a null process name is
     * treated as empty.
     */
    suspend fun hitungBo(q: String, termasukTerhapus: Int): Int

    @Query(
        """SELECT * FROM BillOfMaterials WHERE (:termasukTerhapus = 1 OR isDeleted = 0)
        AND (produkJadi LIKE '%' || :q || '%' OR kodeBahan LIKE '%' || :q || '%' OR IFNULL(namaProses, '') LIKE '%' || :q || '%')
        ORDER BY produkJadi, urutanProses, kodeBahan LIMIT :limit OFFSET :offset"""
    )
    /**
     * Must keep the same filter as hitungBo so that the total matches the pages.
     */
    suspend fun selectBoPaged(q: String, limit: Int, offset: Int, termasukTerhapus: Int): List<BillOfMaterialsEntity>

    @Upsert
    suspend fun upsert(bom: BillOfMaterialsEntity)

    @Upsert
    suspend fun upsert(list: List<BillOfMaterialsEntity>)
}
