package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Lokasi stok pada pilihan master barang. */
@Serializable
data class BoLokasiItem(
    val kode: String,
    val nama: String?,
)
