/*
 * Defines a label queue item and maps it one way, from wire model to stored entity.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.LabelQueueEntity

/**
 * An absent qty decodes as 1.
 */
@Serializable
data class LabelQueueModel(
    val id: String = "",
    val kodeBarang: String = "",
    val qty: Int = 1,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
)

fun LabelQueueModel.toEntity() = LabelQueueEntity(id, kodeBarang, qty, rowVersion, isDeleted)
