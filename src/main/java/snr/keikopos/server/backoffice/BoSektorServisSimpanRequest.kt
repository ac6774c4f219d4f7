package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Body untuk simpan servis beserta item-itemnya. */
@Serializable
data class BoSektorServisSimpanRequest(
    val email: String? = null,
    val id: String? = null,
    val noTicket: String? = null,
    val deviceId: String? = null,
    val status: String? = null,
    val estimasiBiaya: Double? = null,
    val estimasiSelesai: String? = null,
    val teknisi: String? = null,
    val catatan: String? = null,
    val tglMasuk: String? = null,
    val tglSelesai: String? = null,
    val mekanikId: String? = null,
    val items: List<BoSektorServisItemInput> = emptyList(),
)
