/*
 * Holds one transaction record, with its amounts, tax fields and payment breakdown, as an
 * immutable data class that has no logic of its own.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * The serializer is generated from the property names, so renaming a property changes its encoded
 * key; only the String? properties may be null.
 */
@Serializable
data class BoPenjualanRiwayatRow(
    val noTrx: String,
    val tanggal: String,
    val kodeCustomer: String,
    val namaCustomer: String,
    val total: Double,
    val discount: Double,
    val bayar: Double,
    val tunai: Double,
    val nonTunai: Double,
    val pointPay: Double,
    val pointGet: Double,
    val change: Double,
    val sisa: Double,
    val metodeBayar: String?,
    val bank: String?,
    val charge: Double,
    val dpp: Double,
    val ppnRate: Double,
    val ppnAmount: Double,
    val tipePpn: String?,
    val totalBayar: Double,
    val noOrder: String?,
    val userId: String,
    val isDeleted: Int,
    val tunaiDiterima: Double,
    val tunaiMasukLaci: Double,
    val labelCaraBayar: String?,
)
