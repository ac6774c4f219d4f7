/*
 * Serializable reply bundling a success flag, a message, two row lists and a next-number value.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing keys and an empty constructor reports
 * success.
 */
@Serializable
data class BoPenggajianInitResponse(
    val success: Boolean = true,
    val message: String = "",
    val karyawan: List<BoPenggajianKaryawanRow> = emptyList(),
    val akun: List<BoPenggajianAkunRow> = emptyList(),
    val nextNo: BoPenggajianNextNo = BoPenggajianNextNo("", "", "")
)
