package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Perangkat pelanggan pada pilihan layar servis. */
@Serializable
data class BoSektorDeviceRow(
    val id: String,
    val customerKode: String,
    val customerNama: String,
    val tipeDevice: String,
    val merek: String,
    val model: String,
    val serialNumber: String,
)
