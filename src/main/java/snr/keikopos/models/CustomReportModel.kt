/*
 * Copies a custom report between its stored entity and its wire model; both carry the same five
 * fields in the same order.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.CustomReportEntity

/** Custom report as devices send it. */
@Serializable
data class CustomReportModel(
    val id: String = "",
    val nama: String = "",
    val definisi: String = "",
    val updatedAt: Long = 0L,
    val synced: Int = 0,
)

fun CustomReportEntity.toModel() = CustomReportModel(
    id, nama, definisi, updatedAt, synced,
)

/**
 * Positional, so swapping nama and definisi, both String, would compile unnoticed.
 */
fun CustomReportModel.toEntity() = CustomReportEntity(
    id, nama, definisi, updatedAt, synced,
)
