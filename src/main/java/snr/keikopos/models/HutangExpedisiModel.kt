/*
 * Defines the serializable hutang expedisi record: reference numbers, date, expedisi id, amounts
 * and payment method.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * jumlah and pph23 default to 0.0 rather than null when their keys are absent.
 */
@Serializable
data class HutangExpedisiModel(
    val id: String = "",
    val noTrx: String? = null,
    val noRef: String? = null,
    val tanggal: String? = null,
    val expedisiId: String = "",
    val jumlah: Double = 0.0,
    val pph23: Double = 0.0,
    val metodeBayar: String = "",
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)
