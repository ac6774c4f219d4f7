/*
 * Serializable row carrying an id, supplier, tanggal and three Double amounts: jumlah,
 * sudahDigunakan and sisa.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Only namaSupplier has a default (null); sisa is stored as given, never computed from the other
 * amounts.
 */
@Serializable
data class BoPembelianUangMukaRow(
    val id: String,
    val supplier: String,
    val namaSupplier: String? = null,
    val tanggal: String,
    val jumlah: Double,
    val sudahDigunakan: Double,
    val sisa: Double,
    val noTrx: String?
)
