package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Satu baris item BOM: satu bahan dengan jumlahnya untuk [produkJadi],
 * dibedakan menurut [tipeBom].
 */
@Serializable
data class BoBomItem(
    val id: String,
    val produkJadi: String,
    val kodeBahan: String,
    val qty: Double,
    val satuan: String? = null,
    val urutanProses: Int = 0,
    val namaProses: String? = null,
    val lokasi: String? = null,
    val varianId: String? = null,
    val tipeBom: String,
    val isDeleted: Int = 0
)
