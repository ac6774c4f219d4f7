/*
 * Defines an immutable kotlinx-serializable record in which only varianId, unitId and noBatch may
 * hold null.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoTransferDetailItem(
    val id: String,
    val idx: Int,
    val tanggal: String,
    val kodeBarang: String,
    val namaBarang: String,
    val hpp: Double,
    val qty: Double,
    val qtyInput: Double,
    val konversi: Double,
    val satuan: String,
    val satuan2: String,
    val lokasiAsal: String,
    val lokasiTujuan: String,
    val varianId: String?,
    val unitId: String?,
    val noBatch: String?,
    val isDeleted: Int
) {
    /**
     * The empty companion object lets extension functions be declared on
     * BoTransferDetailItem.Companion.
     */
    companion object {}
}
