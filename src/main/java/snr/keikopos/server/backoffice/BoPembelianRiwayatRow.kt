package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Riwayat pembelian untuk backoffice.
 */
@Serializable
data class BoPembelianRiwayatRow(
    val noTrx:           String,
    val tanggal:         String,
    val noDo:            String?,
    val kodeSupplier:    String,
    val namaSupplier:    String,
    val total:           Double,
    val discount:        Double,
    val discAkhir:       Double,
    val tunai:           Double,
    val nonTunai:        Double,
    val sisa:            Double,
    val lunas:           Boolean,
    val metodeBayar:     String?,
    val noBG:            String?,
    val biayaPerolehan:  Double,
    val tipePpn:         String?,
    val totalBayar:      Double,
    val userId:          String,
    val isDeleted:       Int,
    val labelMetodeBayar: String,
    val totalBruto:      Double,
    val potonganItem:    Double,
    val potonganAkhir:   Double,
    val totalNetto:      Double,
)
