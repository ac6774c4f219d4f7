package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Satu blok laporan per nota: baris judul, kepala kolom, baris barang, dan baris subtotal. */
@Serializable
data class BoReportGroupNota(
    val headData: List<String>,
    val detailHeaders: List<String>,
    val detailRows: List<List<String>>,
    val subtotalRow: List<String>,
)
