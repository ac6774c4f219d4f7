package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Jawaban pengajuan deposit PPOB: tujuan dan jumlah transfer bila berhasil, pesan bila gagal. */
@Serializable
data class BoPpobDepositHasil(
    val berhasil: Boolean,
    val refId: String? = null,
    val status: String? = null,
    val jumlahDiminta: Double = 0.0,
    val kodeUnik: Int = 0,
    val jumlahTransfer: Double = 0.0,
    val kodeAgen: String? = null,
    val kanal: String? = null,
    val bank: String? = null,
    val accountNo: String? = null,
    val paymentMethod: String? = null,
    val notes: String? = null,
    val pesan: String? = null,
)
