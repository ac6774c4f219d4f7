/*
 * Plain data holder that kotlinx.serialization encodes and decodes, with keys matching the
 * property names.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to null text or 0.0 amounts rather than
 * failing.
 */
@Serializable
data class BoBiayaOpsSimpanRequest(
    val email: String? = null,
    val id: String? = null,
    val noTrx: String? = null,
    val tanggal: String? = null,
    val kodeBiaya: String? = null,
    val namaBiaya: String? = null,
    val jumlah: Double = 0.0,
    val tunai: Double = 0.0,
    val nonTunai: Double = 0.0,
    val bank: String? = null,
    val keterangan: String? = null,
    val akunKode: String? = null,
    val userId: String? = null,
)
