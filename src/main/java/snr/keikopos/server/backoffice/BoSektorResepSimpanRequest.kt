/*
 * Carries the fields of a save request as a kotlinx.serialization data class, with a nested list
 * of BoSektorResepItemInput entries.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that omits any key still decodes: missing strings become
 * null, iter and maxIter become 1, and items becomes an empty list.
 */
@Serializable
data class BoSektorResepSimpanRequest(
    val email: String? = null,
    val id: String? = null,
    val noResep: String? = null,
    val tglResep: String? = null,
    val namaDokter: String? = null,
    val sipDokter: String? = null,
    val alamatDokter: String? = null,
    val namaPasien: String? = null,
    val umurPasien: String? = null,
    val alamatPasien: String? = null,
    val teleponPasien: String? = null,
    val status: String? = null,
    val iter: Int = 1,
    val maxIter: Int = 1,
    val noTrxJual: String? = null,
    val keterangan: String? = null,
    val userId: String? = null,
    val items: List<BoSektorResepItemInput> = emptyList()
)
