package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Hasil pencocokan satu baris faktur pemasok dengan master barang: input asal, barang terpilih, dan kandidat nama mirip. */
@Serializable
data class BoPembelianFakturHasil(
    val inputBarcode: String?,
    val inputNama: String,
    val inputQty: Double,
    val inputHargaSatuan: Double,
    val inputDiscount: Double,
    val inputSatuanFaktur: String?,
    val inputKonversi: Double,
    val matched: Boolean,
    val status: String,
    val fromFuzzy: Boolean,
    val kodeBarang: String?,
    val namaFinal: String?,
    val idVarian: String?,
    val ketVarian: String?,
    val satuan: String?,
    val hpp: Double,
    val harga: Double,
    val bkp: Int,
    val kandidat: List<BoPembelianFakturKandidat>,
)
