/*
 * Carries the data of one save request as a kotlinx.serialization class with no logic of its own,
 * so every rule lies in whatever code reads it.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing JSON keys decode to empty strings, null, 0.0, empty
 * lists or the given flags; tipePpn falls back to "EXCLUDED", but an explicit null is still
 * accepted.
 */
@Serializable
data class BoReturBeliSimpanRequest(
    val email: String = "",
    val noTrx: String = "",
    /** No nota pembelian asal (opsional). */
    val noTrxAsal: String? = null,
    val tanggal: String? = null,
    val supplier: String = "",
    val namaSupplier: String? = null,
    val metodeBayar: String? = null,
    val noFakturPotong: String? = null,
    val tunai: Double = 0.0,
    val nonTunai: Double = 0.0,
    val bank: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val tipePpn: String? = "EXCLUDED",
    val ppnRate: Double = 0.0,
    val pkpAktif: Boolean = true,
    val ppnIkutDiretur: Boolean = true,
    val potongPpnNonPkp: Boolean = false,
    val ppnReturRate: Double = 0.0,
    val userId: String? = null,
    val barisNotaAsal: List<BoReturBeliNotaAsalRow> = emptyList(),
    val items: List<BoReturBeliItemInput> = emptyList()
)
