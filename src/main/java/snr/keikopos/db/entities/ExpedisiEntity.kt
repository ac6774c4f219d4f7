/*
 * Defines the Room row for a shipping service and fills it from ExpedisiModel. isSynced is never
 * passed, so mapped rows always start at 0.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import snr.keikopos.models.ExpedisiModel

/** Jasa pengiriman (expedisi) pembelian. */
@Entity(tableName = "Expedisi")
data class ExpedisiEntity(
    @PrimaryKey val id: String = "",
    val nama: String = "",
    val alamat: String? = null,
    val telepon: String? = null,
    val npwp: String? = null,
    val bank: String? = null,
    val noRekening: String? = null,
    val namaRekening: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

/**
 * The six nullable String fields from alamat to namaRekening share a type, so their positional
 * order here must match the constructor's exactly.
 */
fun ExpedisiModel.toEntity() = ExpedisiEntity(
    id, nama, alamat, telepon, npwp, bank, noRekening, namaRekening, rowVersion, isDeleted,
)
