/*
 * Holds one reply: a success flag, a message, dari and sampai strings, an optional ringkasan, and
 * rows.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * The plugin generates a serializer; ringkasan may be null, while rows has no default and must be
 * present.
 */
@Serializable
data class BoLanjutanPembelianBarangResponse(
    val success: Boolean,
    val message: String,
    val dari: String,
    val sampai: String,
    val ringkasan: BoRingkasLanjutan?,
    val rows: List<BoBeliBarangRow>
)
