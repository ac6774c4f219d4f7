/*
 * Defines the Room row for a giro slip and a one-way mapping that fills it from BilyetGiroModel.
 * The mapping never passes isSynced, so every row it builds gets the entity default of 0.
 */
package snr.keikopos.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import snr.keikopos.models.BilyetGiroModel

/**
 * Bilyet giro yang diterima ([arah] MASUK) atau diterbitkan (KELUAR); [sumberTipe] dan
 * [sumberNoTrx] transaksi asalnya, [status] BEREDAR sampai dicairkan.
 */
@Entity(tableName = "BilyetGiro")
data class BilyetGiroEntity(
    @PrimaryKey val id: String = "",
    val noBG: String = "",
    val tanggalBG: String = "",
    val jatuhTempo: String = "",
    val nominal: Double = 0.0,
    val bank: String = "",
    val namaPihak: String? = null,
    val status: String = "BEREDAR",
    val arah: String = "",
    val sumberTipe: String = "",
    val sumberNoTrx: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

/**
 * Arguments go in by position, so their order must match the constructor's exactly. Reordering the
 * model's values here or the entity's fields would still compile and silently swap values of the
 * same type, such as the three String dates or bank and namaPihak.
 */
fun BilyetGiroModel.toEntity() = BilyetGiroEntity(
    id, noBG, tanggalBG, jatuhTempo, nominal, bank, namaPihak, status, arah, sumberTipe, sumberNoTrx, userId,
    rowVersion, isDeleted,
)
