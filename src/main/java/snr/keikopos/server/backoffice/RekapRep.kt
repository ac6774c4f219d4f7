/*
 * Immutable per-userId summary holding one String and seventeen Double amounts; equality, copy and
 * toString cover all eighteen fields.
 */
package snr.keikopos.server.backoffice

/**
 * The constructor does no arithmetic, so totalTunai and selisih must be passed in already
 * computed.
 */
data class RekapRep(
    val userId:String,
    val modal:Double,
    val penjualan:Double,
    val jualTunai:Double,
    val jualNonTunai:Double,
    val jualKredit:Double,
    val jualPoint:Double,
    val piutangTunai:Double,
    val hutangTunai:Double,
    val beliTunai:Double,
    val biayaTunai:Double,
    val returJualTunai:Double,
    val returBeliTunai:Double,
    val kasKeluar:Double,
    val kasMasuk:Double,
    val totalTunai:Double,
    val setoran:Double,
    val selisih:Double
)
