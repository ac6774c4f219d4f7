/*
 * Defines a void record for a jual transaction and maps it one way, from wire model to stored
 * entity.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.JualVoidEntity

/**
 * voidReason and voidAt are non-null Strings defaulting to empty; itemsSummary is an optional
 * string copied as is.
 */
@Serializable
data class JualVoidModel(
    val id: String = "",
    val voidType: String = "",
    val noTrx: String = "",
    val tanggal: String = "",
    val total: Double = 0.0,
    val totalItem: Int = 0,
    val customer: String? = null,
    val namaCustomer: String? = null,
    val userId: String? = null,
    val userIdVoid: String? = null,
    val voidReason: String = "",
    val voidAt: String = "",
    val itemsSummary: String? = null,
)

fun JualVoidModel.toEntity() = JualVoidEntity(
    id, voidType, noTrx, tanggal, total, totalItem, customer, namaCustomer, userId, userIdVoid, voidReason, voidAt,
    itemsSummary,
)
