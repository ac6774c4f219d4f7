package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Satu opsi bank.
 *
 * - `kodeAkun` = kode akun bank.
 * - `nama` = nama bank, boleh kosong.
 * - `label` = teks yang ditampilkan.
 */
@Serializable
data class BoPenjualanBank(
    val kodeAkun: String,
    val nama: String?,
    val label: String,
)
