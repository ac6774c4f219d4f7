/*
 * Holds the data for saving one SPK record sent to the server: identifiers, dates, status and
 * production details, cost amounts, and lists of bahan, hasil and overhead entries.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * When decoding, any missing key takes its default: null for text, 0.0 for amounts, an empty list
 * for bahan and hasil. A missing overhead stays null, which keeps it distinct from an empty list
 * that was sent.
 */
@Serializable
data class BoSektorSpkSimpanRequest(
    val email: String? = null,
    val id: String? = null,
    val noSpk: String? = null,
    val tanggal: String? = null,
    val kodeProduk: String? = null,
    val qtyRencana: Double = 0.0,
    val status: String? = null,
    val lokasi: String? = null,
    val keterangan: String? = null,
    val tglMulai: String? = null,
    val tglSelesai: String? = null,
    val tipeProduksi: String? = null,
    val rekananId: String? = null,
    val tglKirim: String? = null,
    val tglTerima: String? = null,
    val kodeProduksi: String? = null,
    val noNota: String? = null,
    val nilaiNota: Double = 0.0,
    val hppBahan: Double = 0.0,
    val feeJasa: Double = 0.0,
    val feeKirim: Double = 0.0,
    val feeAdmin: Double = 0.0,
    val userId: String? = null,
    val bahan: List<BoSektorSpkBahanInput> = emptyList(),
    val hasil: List<BoSektorSpkHasilInput> = emptyList(),
    val overhead: List<BoSektorOverheadInput>? = null,
)
