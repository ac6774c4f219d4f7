/*
 * Holds back-office sales settings as one immutable record with defaults for every field, so
 * decoding input that omits any of them still yields a complete value.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Serialized keys come from the property names, so renaming a field breaks reading previously
 * stored settings.
 */
@Serializable
data class BoPenjualanSettings(
    val tipePpn: String            = "INCLUDED",
    val metodeHpp: String          = "RATA_RATA",
    val pointKonversi: Double      = 0.0,
    val stokPencarian: String      = "SEMUA",
    val wajibSalesOrder: Boolean   = false,
    val autoQty: Boolean           = true,
    val autoSatuan: Boolean        = true,
    val autoDisc: Boolean          = true,
    val manualPrice: Boolean       = true,
    val flexiblePrice: Boolean     = false,
    val sellBelowLowest: Boolean   = true,
    val jualStokKosong: Boolean    = true,
    val multiLokasi: Boolean       = true,
    val voidSupervisorLimit: Double = 0.0,
    val peringatanPiutang: Boolean  = true,
    val strukFooter: String        = "Terima kasih atas kunjungan Anda",
)
