/*
 * Serializable response bundling a success flag, message, the dari and sampai strings, an optional
 * ringkasan and a list of rows.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * ringkasan may be null, but rows is never null, though it can be empty.
 */
@Serializable
data class BoLanjutanPembelianSupplierResponse(
    val success: Boolean,
    val message: String,
    val dari: String,
    val sampai: String,
    val ringkasan: BoRingkasLanjutan?,
    val rows: List<BoBeliSupplierRow>,
)
