package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Input untuk satu item resep sektor.
 */
@Serializable
data class BoSektorResepItemInput(
    val id: String? = null,
    val idx: Int = 0,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val qtyResep: Double = 0.0,
    val qtyDilayani: Double = 0.0,
    val satuan: String? = null,
    val frekuensi: String? = null,
    val dosisPerMinum: String? = null,
    val waktuMinum: String? = null,
    val keteranganMinum: String? = null,
    val noBatch: String? = null,
    val tglExpired: String? = null
)
