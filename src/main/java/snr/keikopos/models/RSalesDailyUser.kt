package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Rekap harian satu kasir (R_Sales_DailyUser) seperti dikirim dan diterima perangkat. */
@Serializable
data class RSalesDailyUser(
    val id: String = "",
    val tanggal: String = "",
    val userId: String = "",
    val modal: Double? = null,
    val setoran: Double? = null,
    val totalJual: Double = 0.0,
    val jualTunai: Double = 0.0,
    val jualNonTunai: Double = 0.0,
    val jualKredit: Double = 0.0,
    val totalPiutang: Double = 0.0,
    val piutangTunai: Double = 0.0,
    val piutangNonTunai: Double = 0.0,
    val totalBeli: Double = 0.0,
    val beliTunai: Double = 0.0,
    val beliNonTunai: Double = 0.0,
    val totalHutang: Double = 0.0,
    val hutangTunai: Double = 0.0,
    val hutangNonTunai: Double = 0.0,
    val biayaOperasional: Double = 0.0,
    val biayaOperasionalTunai: Double = 0.0,
    val biayaOperasionalNonTunai: Double = 0.0,
    val totalReturJual: Double = 0.0,
    val returJualTunai: Double = 0.0,
    val returJualNonTunai: Double = 0.0,
    val totalReturBeli: Double = 0.0,
    val returBeliTunai: Double = 0.0,
    val returBeliNonTunai: Double = 0.0,
    val saldoTunai: Double = 0.0,
    val saldoNonTunai: Double = 0.0,
    val selisih: Double = 0.0,
    val updatedAt: Long = 0,
    val rowVersion: Long = 0,
)
