package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Satu barang pada keranjang retur beli; qty/harga dalam satuan dasar atau qtyInput/hargaPerSatuanInput dalam satuan input dengan konversi. */
@Serializable
data class BoReturBeliItemInput(
    val kodeBarang: String,
    val namaBarang: String? = null,
    val qty: Double = 0.0,
    val satuan: String? = null,
    val harga: Double = 0.0,
    val konversi: Double = 1.0,
    val qtyInput: Double = 0.0,
    val hargaPerSatuanInput: Double = 0.0,
    val lokasi: String? = null,
    val hpp: Double = 0.0,
    val keterangan: String? = null,
    val noBatch: String? = null,
    val varianId: String? = null,
    val unitId: String? = null,
    val bkp: Boolean = false,
    val satuan2: String? = null,
)
