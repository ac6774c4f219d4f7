/*
 * Holds one lookup result as a kotlinx-serializable data class with no logic of its own, so every
 * value comes from the code that builds it or from decoded JSON.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a constructor call or decoded object that omits fields still
 * gets success true, ditemukan false, zero numbers, null single items and empty lists; stokLokasi
 * and stock share one type but are set separately.
 */
@Serializable
data class BoPenjualanLookupResponse(
    val success: Boolean = true,
    val ditemukan: Boolean = false,
    val kode: String? = null,
    val nama: String? = null,
    val satuan: String? = null,
    val satuan2: String? = null,
    val stok: Double = 0.0,
    val barang: BoPenjualanBarang? = null,
    val lokasiEfektif: String? = null,
    // Stok detail
    val stokLokasi: BoPenjualanStokLokasi? = null,
    // Matched items
    val matchedMultiPrice: BoPenjualanMultiPrice? = null,
    val matchedVarian: BoPenjualanVarian? = null,
    val matchedBatch: BoPenjualanBatch? = null,
    val matchedUnit: BoPenjualanUnit? = null,
    // List lengkap
    val multiPrices: List<BoPenjualanMultiPrice> = emptyList(),
    val varians: List<BoPenjualanVarian> = emptyList(),
    val unitsTersedia: List<BoPenjualanUnit> = emptyList(),
    val batches: List<BoPenjualanBatch> = emptyList(),
    val hargaCustomerList: List<BoPenjualanHargaCustomer> = emptyList(),
    val bomKomponen: List<BoPenjualanBomKomponen> = emptyList(),
    val farmasi: BoPenjualanFarmasi? = null,
    val stock: BoPenjualanStokLokasi? = null,
    // Best price
    val bestPrice: Double = 0.0,
    val hargaTerendah: Double = 0.0,
    val hargaOptions: List<BoPenjualanHargaOpsi> = emptyList(),
    val hppTerpakai: Double = 0.0,
)
