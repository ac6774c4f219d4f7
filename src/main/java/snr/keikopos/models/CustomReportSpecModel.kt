/*
 * Copies a custom report specification between its stored entity and its wire model, field for
 * field in the same order.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.CustomReportSpecEntity

/** Custom report specification as devices send it. */
@Serializable
data class CustomReportSpecModel(
    val id: String = "",
    val reportId: String = "",
    val definisi: String = "",
    val updatedAt: Long = 0L,
    val synced: Int = 0,
)

fun CustomReportSpecEntity.toModel() = CustomReportSpecModel(
    id, reportId, definisi, updatedAt, synced,
)

/**
 * id, reportId and definisi are all Strings passed by position, so their order must match the
 * entity constructor.
 */
fun CustomReportSpecModel.toEntity() = CustomReportSpecEntity(
    id, reportId, definisi, updatedAt, synced,
)
