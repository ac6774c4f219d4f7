/*
 * Defines the Room row for a shipping-fee payment and fills it from HutangExpedisiModel. The
 * mapping never passes isSynced, so such rows start at 0.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import snr.keikopos.models.HutangExpedisiModel

/** Pembayaran tagihan ongkir ke expedisi; [noTrx] nota beli yang ongkirnya dibayar, bila ada. */
@Entity(tableName = "HutangExpedisi")
data class HutangExpedisiEntity(
    @PrimaryKey val id: String = "",
    val noTrx: String? = null,
    val noRef: String? = null,
    val tanggal: String = "",
    val expedisiId: String = "",
    val jumlah: Double = 0.0,
    val pph23: Double = 0.0,
    val metodeBayar: String = "",
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

/**
 * If the model's tanggal is null, orEmpty stores it as an empty string, because the entity column
 * is non-null. noTrx and noRef stay nullable and pass through unchanged.
 */
fun HutangExpedisiModel.toEntity() = HutangExpedisiEntity(
    id, noTrx, noRef, tanggal.orEmpty(), expedisiId, jumlah, pph23, metodeBayar, rowVersion, isDeleted,
)
