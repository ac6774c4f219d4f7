package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Hasil produksi SPK dari editor back office; id kosong = hasil baru. */
@Serializable
data class BoSektorSpkHasilInput(
    val id: String? = null,
    val kodeProduk: String? = null,
    val qty: Double = 0.0,
    val qtyGagal: Double = 0.0,
    val kodeLokasi: String? = null,
    val tanggal: String? = null,
    val keterangan: String? = null,
    val varianId: String? = null,
    val hargaKesepakatan: Double = 0.0,
    val hpp: Double = 0.0,
    val nilaiSerah: Double = 0.0,
    val hppKain: Double = 0.0,
    val feeRekanan: Double = 0.0,
)
