package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Permintaan satu halaman katalog: kata cari (maks. 4 kata dipakai), tipe produk, limit, offset. */
@Serializable
data class KatalogHalamanRequest(
    val query: String = "",
    val tipeProduk: String = "",
    val limit: Int = 50,
    val offset: Int = 0,
)

/** Satu halaman katalog beserta stok, varian, batch, unit dan harga pelanggan barang di halaman itu. */
@Serializable
data class KatalogHalamanResponse(
    val total: Long = 0L,
    val items: List<v_BarangModel> = emptyList(),
    val tipeProduk: List<String> = emptyList(),
    val stokBukuList: List<StockModel> = emptyList(),
    val varianList: List<BarangVarianModel> = emptyList(),
    val batchStockList: List<BatchStockModel> = emptyList(),
    val barangUnitList: List<BarangUnitModel> = emptyList(),
    val hargaPelangganList: List<HargaPelangganBaris> = emptyList(),
    val supplierMap: Map<String, String> = emptyMap(),
)
