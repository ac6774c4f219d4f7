/*
 * Holds one kotlinx-serializable row per item, comparing stokCounter with stokBuku, alongside
 * selisih and barisLedger.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoSelisihStokBaris(
    val kode: String,
    val nama: String,
    val stokCounter: Double,
    val stokBuku: Double,
    val selisih: Double,
    val barisLedger: Int,
)
