/*
 * Converts a period account balance between its entity and the serialized model. All eight fields
 * are copied by position in both directions.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.SaldoAkunEntity

/** Closing balance of an account for a period, as devices send it. */
@Serializable
data class SaldoAkunModel(
    val id: String = "",
    val kodeAkun: String = "",
    val bulan: Int = 0,
    val tahun: Int = 0,
    val saldo: Double = 0.0,
    val rowVersion: Long = 0L,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

fun SaldoAkunEntity.toModel() = SaldoAkunModel(
    id, kodeAkun, bulan, tahun, saldo, rowVersion, isDeleted, isSynced,
)

/**
 * isSynced defaults to 0 here, unlike in the production models.
 */
fun SaldoAkunModel.toEntity() = SaldoAkunEntity(
    id, kodeAkun, bulan, tahun, saldo, rowVersion, isDeleted, isSynced,
)
