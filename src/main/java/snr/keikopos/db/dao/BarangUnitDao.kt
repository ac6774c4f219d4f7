/*
 * Room access to per-unit rows of items, each carrying a barcode, status, location, stock and
 * purchase references. Reads that filter on isDeleted = 0 skip tombstones, while selectById,
 * selectByBarang, selectByKodeList and the IncludeDeleted query return them as well. Each UPDATE
 * changes one column, marks the row unsynced and sets rowVersion to MAX(old + 1, versi), so a
 * version never goes down.
 */
package snr.keikopos.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import snr.keikopos.db.entities.BarangUnitEntity

@Dao
interface BarangUnitDao {
    @Query("SELECT * FROM BarangUnit WHERE isDeleted = 0")
    suspend fun selectAllList(): List<BarangUnitEntity>

    /** Unit (termasuk tombstone) dari satu barang. */
    @Query("SELECT * FROM BarangUnit WHERE kodeBarang = :kodeBarang")
    suspend fun selectByBarang(kodeBarang: String): List<BarangUnitEntity>

    /**
     * Returns the live units of an item in one status; status is matched as an exact string.
     */
    @Query("SELECT * FROM BarangUnit WHERE kodeBarang = :kodeBarang AND status = :status AND isDeleted = 0")
    suspend fun selectByBarangAndStatus(kodeBarang: String, status: String): List<BarangUnitEntity>

    /** Unit aktif berbarcode [barcode]. */
    @Query("SELECT * FROM BarangUnit WHERE barcode = :barcode AND isDeleted = 0 LIMIT 1")
    suspend fun selectByBarcode(barcode: String): BarangUnitEntity?

    @Query("SELECT * FROM BarangUnit WHERE id = :id")
    suspend fun selectById(id: String): BarangUnitEntity?

    @Query("SELECT * FROM BarangUnit WHERE kodeBarang IN (:kodeList)")
    suspend fun selectByKodeList(kodeList: List<String>): List<BarangUnitEntity>

    /**
     * Returns the live units whose noDo equals the given value.
     */
    @Query("SELECT * FROM BarangUnit WHERE noDo = :noDo AND isDeleted = 0")
    suspend fun selectByNoDo(noDo: String): List<BarangUnitEntity>

    /**
     * Returns the live units tied to a noTrxBeli; the next query also returns tombstoned ones.
     */
    @Query("SELECT * FROM BarangUnit WHERE noTrxBeli = :noTrx AND isDeleted = 0")
    suspend fun selectByNoTrxBeli(noTrx: String): List<BarangUnitEntity>

    @Query("SELECT * FROM BarangUnit WHERE noTrxBeli = :noTrx")
    suspend fun selectByNoTrxBeliIncludeDeleted(noTrx: String): List<BarangUnitEntity>

    /** Pindahkan unit ke lokasi [kode]. */
    @Query("UPDATE BarangUnit SET lokasi = :kode, rowVersion = MAX(rowVersion + 1, :versi), isSynced = 0 WHERE id = :unitId")
    suspend fun updateLokasi(unitId: String, kode: String, versi: Long)

    /**
     * For example, a stored rowVersion of 10 with versi 5 becomes 11, and with versi 50 it becomes
     * 50.
     */
    @Query("UPDATE BarangUnit SET status = :status, rowVersion = MAX(rowVersion + 1, :versi), isSynced = 0 WHERE id = :id")
    suspend fun updateStatus(id: String, status: String, versi: Long)

    /**
     * An overload that passes the current wall-clock milliseconds as versi, so the new version is
     * at least the current time.
     */
    suspend fun updateStatus(id: String, status: String) = updateStatus(id, status, System.currentTimeMillis())

    /**
     * Writes an absolute stok value, not a delta, so the caller must compute the new total first.
     */
    @Query("UPDATE BarangUnit SET stok = :stok, rowVersion = MAX(rowVersion + 1, :versi), isSynced = 0 WHERE id = :id")
    suspend fun updateStok(id: String, stok: Double, versi: Long)

    @Upsert
    suspend fun upsert(unit: BarangUnitEntity)

    /**
     * The batch form of the single upsert: rows that match a primary key are replaced and the rest
     * are inserted.
     */
    @Upsert
    suspend fun upsert(units: List<BarangUnitEntity>)
}
