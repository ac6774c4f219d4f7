/*
 * Carries a back-office save request as a serializable value object whose fields all have
 * defaults, so keys missing from a payload still decode.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Omitted keys take their defaults: supplier becomes empty, jumlah 0.0, metodeBayar "tunai", and
 * every other field null.
 */
@Serializable
data class BoHpDpSimpanRequest(
    val email: String? = null,
    val id: String? = null,
    val noBukti: String? = null,
    val tanggal: String? = null,
    val supplier: String = "",
    val namaSupplier: String? = null,
    val jumlah: Double = 0.0,
    val metodeBayar: String = "tunai",
    val noRef: String? = null,
    val keterangan: String? = null,
    val bank: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val userId: String? = null
)
