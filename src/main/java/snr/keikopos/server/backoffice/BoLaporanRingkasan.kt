/*
 * Holds one Int count and eight Double totals as an immutable value that kotlinx.serialization can
 * encode.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * The serialization compiler plugin generates this class's serializer.
 */
@Serializable
data class BoLaporanRingkasan(
    val jumlahNota: Int,
    val totalPenjualan: Double,
    val totalTunai: Double,
    val totalNonTunai: Double,
    val totalPiutang: Double,
    val totalDiskon: Double,
    val totalHpp: Double,
    val totalLabaKotor: Double,
    val marginPersen: Double,
)
