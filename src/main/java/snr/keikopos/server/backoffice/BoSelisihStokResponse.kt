/*
 * Serializable reply carrying a success flag, message, row limit and rows; every field has a
 * default, so no-argument construction gives an empty successful reply.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoSelisihStokResponse(
    val success: Boolean = true,
    val pesan: String = "",
    val batas: Int = 0,
    val baris: List<BoSelisihStokBaris> = emptyList(),
    /** true bila daftar dipangkas oleh batas. */
    val terpotong: Boolean = false
)
