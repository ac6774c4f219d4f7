/*
 * Serializable reply pairing one barang record with its multi-price, customer-type price and
 * per-location stock lists.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable
import snr.keikopos.models.v_BarangModel

/**
 * Missing list fields decode as empty lists, but barang has no default and must be present.
 */
@Serializable
data class BoBarangDapatkanResponse(
    val barang: v_BarangModel,
    val multiPrices: List<BoBarangMultiPriceItem> = emptyList(),
    val hargaTipeCustomer: List<BoBarangHargaTipeItem> = emptyList(),
    val stokPerLokasi: List<BoStokLokasiItem> = emptyList()
)
