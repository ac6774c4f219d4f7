/*
 * Holds one back-office form's data for kotlinx serialization; only email and nama lack defaults,
 * so decoding requires them.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * A missing kodeAkun decodes as an empty string, and other missing optional fields decode as null.
 */
@Serializable
data class BoCoaForm(
    val email: String,
    val kodeAkun: String = "",
    val suffix: String? = null,
    val nama: String,
    val headerId: Int? = null,        // nullable
    val normalPost: String? = null,
    val saldoAwal: Double? = null,
    val isBalanceSheet: Int? = null,
    val isIncomeStatement: Int? = null
)
