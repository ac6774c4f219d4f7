package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

// ────────────────────────────────────────────────────────────────────────────
// PPOB
// ────────────────────────────────────────────────────────────────────────────

@Serializable
data class BoPpobBaris(
    val kode: String,
    val operator: String? = null,
    val nama: String? = null,
    val nominal: String? = null,
    val tipe: String? = null,
    val hpp: Double = 0.0,
    val hargaJual: Double = 0.0,
    val margin: Double = 0.0,
    val jenis: String? = null,
    val nilai: Double? = null,
)
