package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Setiap override diskon/harga per ITEM di kasir. */
@Serializable
data class BoDiskonOverrideRow(
    val createdAt: String,
    val noTrx: String,
    val kodeBarang: String,
    val namaBarang: String,
    val user: String,
    val hargaAsli: Double,
    val hargaBaru: Double,
    val discAsli: Double,
    val discBaru: Double,
    val selisih: Double,
    val alasan: String,
)
