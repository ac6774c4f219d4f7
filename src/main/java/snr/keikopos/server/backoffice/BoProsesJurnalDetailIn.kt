package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Satu baris jurnal (debet atau kredit) pada jurnal yang akan diproses. */
@Serializable
data class BoProsesJurnalDetailIn(
    val id: String = "",
    val idx: Int = 0,
    val kodeAkun: String = "",
    val namaAkun: String = "",
    val debet: Double = 0.0,
    val kredit: Double = 0.0,
    val keterangan: String = "",
)
