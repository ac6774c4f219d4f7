/*
 * Carries the result of one lookup as a single kotlinx-serializable value: the item's core fields,
 * its stock at a location, the matched price, variant, batch and unit, and the full option lists.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so BoPembelianLookupResponse() alone means success true, ditemukan
 * false, null matches, empty lists and zero stok and hppTerpakai, and decoding fills any missing
 * key from these defaults.
 */
@Serializable
data class BoPembelianLookupResponse(
    val success: Boolean = true,
    val ditemukan: Boolean = false,
    val kode: String? = null,
    val nama: String? = null,
    val satuan: String? = null,
    val satuan2: String? = null,
    val stok: Double = 0.0,
    val barang: BoPembelianBarang? = null,
    val lokasiEfektif: String? = null,
    val stokLokasi: BoPembelianStokLokasi? = null,
    val matchedMultiPrice: BoPembelianMultiPrice? = null,
    val matchedVarian: BoPembelianVarian? = null,
    val matchedBatch: BoPembelianBatch? = null,
    val matchedUnit: BoPembelianUnit? = null,
    val multiPrices: List<BoPembelianMultiPrice> = emptyList(),
    val varians: List<BoPembelianVarian> = emptyList(),
    val unitsTersedia: List<BoPembelianUnit> = emptyList(),
    val batches: List<BoPembelianBatch> = emptyList(),
    val hargaCustomerList: List<BoPembelianHargaCustomer> = emptyList(),
    val hppTerpakai: Double = 0.0,
)
