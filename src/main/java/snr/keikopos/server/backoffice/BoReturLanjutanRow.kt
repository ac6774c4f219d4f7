package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Satu baris detail piutang retur: nominal retur, bagian yang dipotong di faktur, dan sisanya.
 *
 * @param pihak pihak lawan retur
 * @param noFakturPotong faktur tempat sebagian retur ini dibayar potong
 * @param lunas penanda retur ini sudah lunas
 */
@Serializable
data class BoReturLanjutanRow(
    val noTrx: String,
    val tanggal: String,
    val pihak: String,
    val nominal: Double,
    val noFakturPotong: String,
    val nominalPotong: Double,
    val sisa: Double,
    val lunas: Boolean
)
