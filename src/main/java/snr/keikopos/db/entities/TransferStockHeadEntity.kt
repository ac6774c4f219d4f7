/*
 * Room row for a stock transfer header between two locations. The companion invoke takes a
 * quantity total from the back office. rowVersion, rowSyncedAt and the sync flags track
 * replication state.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Kepala transfer stok antar lokasi. */
@Entity(tableName = "TransferStockHead")
data class TransferStockHeadEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val lokasiAsal: String? = null,
    val lokasiTujuan: String? = null,
    val total: Double? = null,
    val totalItem: Int? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val isDeleted: Int = 0,
    val rowVersion: Long = 0,
    val rowSyncedAt: Long = 0,
    val isSynced: Int = 1,
    val synchedMasukHost: Int = 1,
    val updatedAt: Long = 0,
) {
    /**
     * total receives the summed quantity, not a money value; lines of 3.0 and 2.0 give total 5.0.
     * isDeleted, synchedMasukHost and updatedAt keep their defaults 0, 1 and 0.
     */
    companion object {
        /** Bentuk simpan back office: `totalQty` adalah jumlah qty seluruh baris. */
        operator fun invoke(
            id: String, noTrx: String, tanggal: String?, lokasiAsal: String?, lokasiTujuan: String?, totalQty: Double?,
            totalItem: Int?, keterangan: String?, userId: String?, rowVersion: Long, rowSyncedAt: Long, isSynced: Int,
        ): TransferStockHeadEntity = TransferStockHeadEntity(
            id = id, noTrx = noTrx, tanggal = tanggal, lokasiAsal = lokasiAsal, lokasiTujuan = lokasiTujuan, total = totalQty,
            totalItem = totalItem, keterangan = keterangan, userId = userId, rowVersion = rowVersion, rowSyncedAt = rowSyncedAt,
            isSynced = isSynced,
        )
    }
}
