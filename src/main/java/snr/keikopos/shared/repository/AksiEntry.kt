package snr.keikopos.shared.repository

import kotlinx.serialization.Serializable

/** Angka potret satu tabel di perangkat: baris aktif, tombstone, rowVersion tertinggi, antre kirim, nilai hitungan. */
@Serializable
data class PotretTabel(
    val aktif: Long = 0,
    val tomb: Long = 0,
    val rv: Long = 0,
    val pending: Long = 0,
    val nilai: Long = 0,
)

/**
 * Satu entri log aksi dari perangkat kasir (satu objek JSON per baris); [waktu] jam perangkat
 * (epoch ms), [potret] angka potret per tabel bila entri membawa potret laporan.
 */
@Serializable
data class AksiEntry(
    val id: String,
    val email: String = "",
    val perangkat: String? = null,
    val terminal: String? = null,
    val user: String? = null,
    val waktu: Long = 0,
    val zona: String? = null,
    val jenis: String? = null,
    val aksi: String? = null,
    val entity: String? = null,
    val kunci: String? = null,
    val n: Int = 0,
    val sebelum: String? = null,
    val sesudah: String? = null,
    val ket: String? = null,
    val appVersion: String? = null,
    val mode: String? = null,
    val potret: Map<String, PotretTabel> = emptyMap(),
)
