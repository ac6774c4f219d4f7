package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable
import snr.keikopos.models.JualOrderHeadModel

/** Satu sales order pada daftar SO: kepala lengkap, ringkasan nilai, jumlah baris dan berat total. */
@Serializable
data class BoPenjualanSoRow(
    val head: JualOrderHeadModel,
    val noOrder: String,
    val tanggal: String?,
    val tglKirim: String?,
    val customer: String?,
    val namaCustomer: String?,
    val salesman: String?,
    val status: String,
    val noTrx: String?,
    val totalOrder: Double,
    val sisaPiutangEstimasi: Double,
    val jumlahItemDetail: Int,
    val totalBerat: Double,
)
