/*
 * Declares one flat serializable record of eighteen fields, each a String, Long or Int.
 */
package snr.keikopos.server

import kotlinx.serialization.Serializable

/**
 * No property has a default value, so decoding fails when any field is missing from the input.
 */
@Serializable
data class BarisAksi(
    val id: String,
    val email: String,
    val device: String,
    val terminal: String,
    val user: String,
    val jamDevice: Long,
    val zona: String,
    val jamTerima: Long,
    val jenis: String,
    val aksi: String,
    val entity: String,
    val kunci: String,
    val n: Int,
    val sebelum: String,
    val sesudah: String,
    val ket: String,
    val appVersion: String,
    val mode: String,
)
