/*
 * Serializable request carrying an item model plus optional per-customer-type prices and an
 * optional opening stock with its location.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable
import snr.keikopos.models.BarangModel

/**
 * Fields with defaults may be absent from incoming JSON when decoded.
 */
@Serializable
data class BoBarangSaveRequest(
    val email: String,
    val barang: BarangModel,
    val userId: String? = null,
    val hargaTipeCustomer: List<BoHargaTipeForm> = emptyList(),
    val stokAwal: Double? = null,
    val lokasiStokAwal: String? = null,
)
