/*
 * Serializable month-and-year period status with an Int closed flag and an optional closing time.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPeriodeStatus(
    val bulan: Int,
    val tahun: Int,
    val isClosed: Int,
    val tglTutup: Long? = null,
)
