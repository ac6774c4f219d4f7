package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Only email must be present when decoding; missing fields take the defaults shown here.
 */
@Serializable
data class BoSaldoNotaKoreksiRequest(
    val email: String,
    val pihak: String = "CUSTOMER",
    val arah: String = "IKUTI_NOTA",
    val kode: List<String> = emptyList(),
    val konfirmasi: String = ""
)
