package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Setting pembelian toko.
 *
 * - [ppnRate]: tarif PPN.
 * - [pkp]: apakah entitas PKP (Pengusaha Kena Pajak).
 * - [tipePpnDefault]: tipe PPN default untuk baris pembelian, mis. EXCLUDED.
 * - [metodeHpp]: metode HPP, mis. RATA_RATA.
 */
@Serializable
public data class BoPembelianSettings(
    val ppnRate: Double = 0.0,
    val pkp: Boolean = false,
    val tipePpnDefault: String = "EXCLUDED",
    val metodeHpp: String = "RATA_RATA",
)
