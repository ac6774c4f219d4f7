package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization accepts a body that omits any of them; a
 * missing noSpk decodes as an empty string.
 */
@Serializable
data class BoSektorSpkTerimaHasilRequest(
    val email: String? = null,
    val noSpk: String = "",
    /** Daftar hasil yang diterima untuk SPK ini. Bisa kosong. */
    val hasil: List<BoSektorSpkHasilInput> = emptyList(),
    val userId: String? = null
)
