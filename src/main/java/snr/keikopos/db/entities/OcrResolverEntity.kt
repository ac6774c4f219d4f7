/*
 * Room row for one stored match between OCR text from a supplier invoice and a product code, plus
 * a positional conversion from the model.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import snr.keikopos.models.OcrResolverModel

/** Padanan teks hasil OCR faktur pemasok ke kode barang. */
@Entity(tableName = "OcrResolver")
data class OcrResolverEntity(
    @PrimaryKey val id: String = "",
    val kodeSupplier: String? = null,
    val teks: String = "",
    val kodeBarang: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val syncedMasukHost: Int = 1,
    val lastSyncedAt: Long = 0,
)

/**
 * Copies six model fields by position; syncedMasukHost and lastSyncedAt are not passed, so every
 * converted row gets their defaults 1 and 0.
 */
fun OcrResolverModel.toEntity() = OcrResolverEntity(id, kodeSupplier, teks, kodeBarang, rowVersion, isDeleted)
