/*
 * Carries company settings between the database entity and a serializable model. Every field is
 * copied one-to-one in both directions.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.entities.PerusahaanEntity

@Serializable
data class PerusahaanModel(
    val id: String = "",
    val naPer: String = "",
    val npwp: String? = null,
    val deskripsi: String? = null,
    val alamat: String? = null,
    val tlp: String? = null,
    val promo: String? = null,
    val pkp: Int? = null,
    val ppnVal: Double? = null,
    val pointKonversi: Double? = null,
    val resetFaktur: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val tipeUsaha: String? = null,
)

fun PerusahaanEntity.toModel() = PerusahaanModel(
    id, naPer, npwp, deskripsi, alamat, tlp, promo, pkp, ppnVal, pointKonversi, resetFaktur, rowVersion,
    isDeleted, tipeUsaha,
)

/**
 * Every field except tipeUsaha binds by position, so the order must match the entity constructor.
 * tipeUsaha is passed by name.
 */
fun PerusahaanModel.toEntity() = PerusahaanEntity(
    id, naPer, npwp, deskripsi, alamat, tlp, promo, pkp, ppnVal, pointKonversi, resetFaktur, rowVersion,
    isDeleted, tipeUsaha = tipeUsaha,
)
