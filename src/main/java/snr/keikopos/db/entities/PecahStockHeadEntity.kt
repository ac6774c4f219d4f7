/*
 * Room row for the header of a stock split; its noTrx is the value the split's detail lines carry
 * in their own noTrx. Like the detail row, it has a companion invoke for back-office argument
 * names alongside the generated constructor.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Kepala pecah stok: satu barang sumber dipecah menjadi barang hasil di satu lokasi. */
@Entity(tableName = "PecahStockHead")
data class PecahStockHeadEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val lokasi: String? = null,
    val totalNilai: Double? = null,
    val totalItem: Int? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val isDeleted: Int = 0,
    val rowVersion: Long = 0,
    val isSynced: Int = 1,
    val syncedMasukHost: Int = 1,
    val updatedAt: Long = 0,
) {
    /**
     * totalNilaiSumber fills totalNilai and jumlahItem fills totalItem. rowStatus and
     * pendingUploadUp go unchanged into isDeleted and isSynced, while syncedMasukHost stays 1 and
     * updatedAt stays 0.
     */
    companion object {
        /** Bentuk simpan back office: nilai sumber, jumlah baris, status hapus dan tanda sinkron. */
        operator fun invoke(
            id: String, noTrx: String, tanggal: String?, lokasi: String?, totalNilaiSumber: Double?, jumlahItem: Int?,
            keterangan: String?, userId: String?, rowVersion: Long, rowStatus: Int, pendingUploadUp: Int,
        ): PecahStockHeadEntity = PecahStockHeadEntity(
            id = id, noTrx = noTrx, tanggal = tanggal, lokasi = lokasi, totalNilai = totalNilaiSumber, totalItem = jumlahItem,
            keterangan = keterangan, userId = userId, isDeleted = rowStatus, rowVersion = rowVersion, isSynced = pendingUploadUp,
        )
    }
}
