/*
 * Holds one kotlinx-serializable record of text fields and a Double nominal.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Inputs may omit id, akunKode and caraBayar, which then default to null.
 */
@Serializable
data class BoKasForm(
    val email: String,
    val id: String? = null,
    val tanggal: String,
    val keterangan: String,
    val nominal: Double,
    val akunKode: String? = null,
    val caraBayar: String? = null
)
