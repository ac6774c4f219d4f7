package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Riwayat transaksi prabayar terakhir (paling banyak 50). */
@Serializable
data class BoPpobRiwayatPrabayar(
    val items: List<BoPpobRiwayatPrabayarItem>,
)
