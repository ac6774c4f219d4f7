package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Selisih saldo vs sisa faktur per pihak. */
@Serializable
data class BoSelisihSaldo(
    val pihak: String,
    val kode: String,
    val nama: String,
    val saldo: Double,
    val sisaFaktur: Double,
    val selisih: Double,
)
