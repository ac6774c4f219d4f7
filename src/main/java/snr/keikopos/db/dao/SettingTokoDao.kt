/*
 * Reads and writes store settings by kode. Deleted settings stay as rows with isDeleted set, and
 * most reads leave them out. Values change either by upsert or by an in-place update that also
 * brings a deleted row back.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.SettingTokoEntity

@Dao
interface SettingTokoDao {
    /** Setelan aktif. */
    @Query("SELECT * FROM SettingToko WHERE isDeleted = 0 ORDER BY kode")
    suspend fun selectAll(): List<SettingTokoEntity>

    /**
     * Several rows may share a kode; this returns the active one with the highest rowVersion.
     */
    @Query("SELECT * FROM SettingToko WHERE kode = :kode AND isDeleted = 0 ORDER BY rowVersion DESC LIMIT 1")
    suspend fun selectByKode(kode: String): SettingTokoEntity?

    /** Setelan dengan [kode] walau terhapus; baris aktif didahulukan. */
    @Query("SELECT * FROM SettingToko WHERE kode = :kode ORDER BY isDeleted, rowVersion DESC LIMIT 1")
    suspend fun selectByKodeIncludeDeleted(kode: String): SettingTokoEntity?

    /** Setelan aktif yang kodenya diawali [prefix]. */
    @Query("SELECT * FROM SettingToko WHERE kode LIKE :prefix || '%' AND isDeleted = 0 ORDER BY kode")
    suspend fun selectByKodePrefix(prefix: String): List<SettingTokoEntity>

    /** Ganti nilai setelan [kode] (baris terhapus ikut hidup lagi); [wallClock] modul penulisnya. */
    @Query(
        "UPDATE SettingToko SET nilai = :nilai, updatedAtModulSumber = :wallClock, rowVersion = :newRowVersion, " +
            "isDeleted = 0 WHERE kode = :kode"
    )
    /**
     * Changes every row with this kode and clears isDeleted on all of them. If no row has the
     * kode, nothing is inserted, so a new setting needs upsert.
     */
    suspend fun updateNilai(kode: String, nilai: String, wallClock: String, newRowVersion: Long)

    @Upsert
    suspend fun upsert(item: SettingTokoEntity)

    @Upsert
    suspend fun upsertAll(items: List<SettingTokoEntity>)
}
