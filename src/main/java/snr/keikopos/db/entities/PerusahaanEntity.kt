package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Identitas toko (satu baris); [pkp] 1 = pengusaha kena pajak dengan tarif [ppnVal] persen. */
@Entity(tableName = "Perusahaan")
data class PerusahaanEntity(
    @PrimaryKey val id: String = "",
    val naPer: String = "",
    val npwp: String? = null,
    val deskripsi: String? = null,
    val alamat: String? = null,
    val tlp: String? = null,
    val promo: String? = null,
    val pkp: Int? = null,
    val ppnVal: Double? = null,
    val pointKonversi: Double? = null,
    val resetFaktur: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val syncedUpdateAt: Long? = null,
    val tipeUsaha: String? = null,
)
