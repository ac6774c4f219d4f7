/*
 * Serializable request pairing a noSpk with its bahan inputs, plus optional email and userId.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from input decode to empty or null.
 */
@Serializable
data class BoSektorSpkSerahBahanRequest(
    val email: String? = null,
    val noSpk: String = "",
    val bahan: List<BoSektorSpkBahanInput> = emptyList(),
    val userId: String? = null
)
