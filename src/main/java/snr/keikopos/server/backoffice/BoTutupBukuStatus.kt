/*
 * Defines a serializable record of totals, nullable period numbers, a count and two nested lists
 * of BoPeriodeStatus and BoKategoriNeraca.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Only balance lacks a default, so decoding fails when it is missing, while any other absent field
 * takes its default.
 */
@Serializable
data class BoTutupBukuStatus(
    val success: Boolean = true,
    val lastClosedBulan: Int? = null,
    val lastClosedTahun: Int? = null,
    val earliestJurnal: String? = null,
    val aktiva: Double = 0.0,
    val passiva: Double = 0.0,
    val selisih: Double = 0.0,
    val selisihMentah: Double = 0.0,
    val balance: Boolean,
    val periode: List<BoPeriodeStatus> = emptyList(),
    val jumlahJurnal: Int = 0,
    val kategori: List<BoKategoriNeraca> = emptyList(),
)
