package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Hasil cari faktur pembelian. */
@Serializable
data class BoPembelianResolveFakturResponse(
    val success: Boolean = true,
    val items: List<BoPembelianFakturHasil> = emptyList(),
)
