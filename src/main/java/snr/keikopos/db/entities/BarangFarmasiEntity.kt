package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Data farmasi satu barang (kategori obat: NARKOTIKA, PSIKOTROPIKA, ...). */
@Entity(tableName = "BarangFarmasi", indices = [Index("kodeBarang")])
data class BarangFarmasiEntity(
    @PrimaryKey val id: String = "",
    val kodeBarang: String = "",
    val kategoriObat: String? = null,
    val bentukSediaan: String? = null,
    val indikasi: String? = null,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)
