package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Ringkasan audit integritas jurnal. Memverifikasi bahwa setiap jurnal yang tercatat
 * BALANCE (total debet == total kredit) dan bahwa setiap transaksi punya rincian jurnal.
 */
@Serializable
data class BoAuditJurnalResponse(
    val success: Boolean = true,
    val dari: String = "",
    val sampai: String = "",

    val jumlahJurnal: Int = 0,
    val jumlahBaris: Int = 0,
    val totalDebet: Double = 0.0,
    val totalKredit: Double = 0.0,

    val tidakBalance: List<BoJurnalTidakBalance> = emptyList(),

    val tanpaRincian: Int = 0,
    val akunTidakDitemukan: Int = 0,

    // Baris jurnal dengan akun tidak valid.
    val akunInvalid: List<BoAkunInvalid> = emptyList(),
)
