/*
 * Carries one journal detail line: account code and name, debit and credit amounts, and a note.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input missing any key decodes as empty text or zero.
 */
@Serializable
data class BoJurnalUmumDetailIn(
    val kodeAkun: String = "",
    val namaAkun: String = "",
    val debet: Double = 0.0,
    val kredit: Double = 0.0,
    val keterangan: String = ""
)
