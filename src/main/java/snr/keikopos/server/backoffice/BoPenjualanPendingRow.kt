/*
 * Holds one pending sale as a serializable record: a required head model, summary fields, and two
 * lists of detail models.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel

/**
 * Only head has no default, so decoding fails without it; every other field falls back to its
 * default when missing.
 */
@Serializable
data class BoPenjualanPendingRow(
    val head: JualHeadModel,
    val noTrx: String = "",
    val tanggal: String? = null,
    val kodeCustomer: String? = null,
    val namaCustomer: String? = null,
    val total: Double = 0.0,
    val itemCount: Int = 0,
    val details: List<JualDetailModel> = emptyList(),
    val items: List<JualDetailModel> = emptyList(),
)
