/*
 * Serializable report on a database: a success flag, a name, three size counts, a version number,
 * a check result and per-table entries.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with any key missing.
 */
@Serializable
data class BoDatabaseInfo(
    val success: Boolean = true,
    val namaBerkas: String = "",
    val ukuranDb: Long = 0,
    val ukuranWal: Long = 0,
    val ukuranShm: Long = 0,
    val userVersion: Int = 0,
    val quickCheck: String = "",
    val tabel: List<BoTableCount> = emptyList()
)
