/*
 * Room queries for item prices per customer type. Every read here ignores soft-deleted rows, and
 * writes are batch upserts that replace rows by primary key.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.BarangHargaCustomerEntity

@Dao
interface BarangHargaCustomerDao {
    @Query("SELECT * FROM BarangHargaCustomer WHERE isDeleted = 0")
    suspend fun selectAll(): List<BarangHargaCustomerEntity>

    @Query("SELECT * FROM BarangHargaCustomer WHERE kodeBarang = :kodeBarang AND isDeleted = 0")
    suspend fun selectByBarang(kodeBarang: String): List<BarangHargaCustomerEntity>

    /**
     * Looks up one live price by the business key: item code plus customer type. It returns null
     * when there is none, and LIMIT 1 returns a single row even if the key has duplicates.
     */
    @Query("SELECT * FROM BarangHargaCustomer WHERE kodeBarang = :kodeBarang AND customerTypeId = :customerTypeId AND isDeleted = 0 LIMIT 1")
    suspend fun selectByBarangAndType(kodeBarang: String, customerTypeId: String): BarangHargaCustomerEntity?

    @Query("SELECT * FROM BarangHargaCustomer WHERE kodeBarang IN (:kodeList) AND isDeleted = 0")
    suspend fun selectByKodeList(kodeList: List<String>): List<BarangHargaCustomerEntity>

    @Upsert
    suspend fun upsert(harga: List<BarangHargaCustomerEntity>)
}
