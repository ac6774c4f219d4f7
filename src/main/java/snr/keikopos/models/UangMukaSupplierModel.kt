/*
 * Serializable supplier down-payment record with amount, payment method, used and remaining
 * amounts and a lunas flag. No entity conversion is defined here, and nothing ties sisa to jumlah
 * minus sudahDigunakan.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

@Serializable
data class UangMukaSupplierModel(
    val id: String = "",
    val supplier: String = "",
    val namaSupplier: String? = null,
    val tanggal: String? = null,
    val jumlah: Double = 0.0,
    val metodeBayar: String = "",
    val noRef: String? = null,
    val keterangan: String? = null,
    val sudahDigunakan: Double = 0.0,
    val sisa: Double = 0.0,
    val noTrx: String? = null,
    val lunas: Boolean = false,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)
