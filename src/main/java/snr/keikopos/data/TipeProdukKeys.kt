package snr.keikopos.data

/** Kunci tipe produk barang. */
object TipeProdukKeys {
    /**
     * Pilihan tipe produk menurut tipe usaha: toko retail hanya PERSEDIAAN; usaha lain (produksi,
     * resto, servis, ...) juga BAHAN_BAKU dan BARANG_JADI. Tipe usaha kosong dianggap retail.
     */
    fun optionsFor(tipeUsaha: String?): List<String> =
        if (tipeUsaha.isNullOrBlank() || tipeUsaha.trim().equals("RETAIL", ignoreCase = true)) listOf("PERSEDIAAN")
        else listOf("PERSEDIAAN", "BAHAN_BAKU", "BARANG_JADI")
}
