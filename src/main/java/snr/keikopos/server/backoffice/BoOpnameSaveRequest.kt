/*
 * Carries one save request's fields; email, kodeBarang and stokFisik must be given, and the rest
 * default to null or false.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Serialized keys are the property names as written, and any optional key left out when decoding
 * takes the default below.
 */
@Serializable
data class BoOpnameSaveRequest(
    val email: String,
    val id: String? = null,
    val noTrx: String? = null,
    val tanggal: String? = null,
    val kodeBarang: String,
    val lokasi: String? = null,
    val stokFisik: Double,
    val keterangan: String? = null,
    val varianId: String? = null,
    val unitId: String? = null,
    val noBatch: String? = null,
    val abaikanCekGanda: Boolean = false,
    val userId: String? = null
)
