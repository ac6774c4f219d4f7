package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Item servis.
 */
@Serializable
data class BoSektorServisItem(
    val id: String = "",
    // Urutan item dalam daftar.
    val urutan: Int = 0,
    val tipeItem: String = "KOMPONEN",
    val kodeBarang: String = "",
    val varianId: String = "",
    val unitId: String = "",
    // Nomor batch barang; kosong bila tidak ada.
    val noBatch: String = "",
    val namaItem: String = "",
    val qty: Double = 0.0,
    val harga: Double = 0.0,
    val subTotal: Double = 0.0,
    val mekanikId: String = "",
    val isDeleted: Int = 0,
)
