package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Hasil produksi satu SPK pada detail SPK. */
@Serializable
data class BoSektorSpkHasil(
    val id: String,
    val kodeProduk: String,
    val qty: Double,
    val qtyGagal: Double,
    val kodeLokasi: String,
    val tanggal: String,
    val keterangan: String,
    val varianId: String,
    val hargaKesepakatan: Double,
    val hpp: Double,
    val nilaiSerah: Double,
    val hppKain: Double,
    val feeRekanan: Double,
    val isDeleted: Int,
)
