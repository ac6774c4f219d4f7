/*
 * Serializable holder for three optional pharmacy text fields of a sale, each defaulting to null.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPenjualanFarmasi(
    val kategoriObat: String? = null,
    val bentukSediaan: String? = null,
    val indikasi: String? = null,
)
