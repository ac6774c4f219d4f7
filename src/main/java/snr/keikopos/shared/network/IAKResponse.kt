/*
 * Models a PPOB provider's JSON reply, with an optional bill detail, and derives a serial number
 * and a printable receipt from it. Every field is nullable with a null default, so fields missing
 * from the reply decode as null.
 */
package snr.keikopos.shared.network

import kotlinx.serialization.Serializable

/** Rincian tagihan pascabayar dari penyedia. */
@Serializable
data class IAKData(
    val tr_id: String? = null,
    val sn: String? = null,
    val tr_name: String? = null,
    val hp: String? = null,
    val period: String? = null,
    val nominal: Double? = null,
    val admin: Double? = null,
)

/**
 * Jawaban penyedia PPOB untuk satu transaksi. [rc] "00" sukses, "39" pending, selain itu gagal;
 * [status] "SUKSES", "PENDING", "GAGAL", atau "ERROR" bila transaksinya tidak dikenal penyedia.
 */
@Serializable
data class IAKResponse(
    val rc: String? = null,
    val message: String? = null,
    val status: String? = null,
    val tr_id: String? = null,
    val price: Double? = null,
    val balance: Double? = null,
    val sn: String? = null,
    val iakData: IAKData? = null,
) {
    /** SN transaksi: dari jawaban, atau dari rincian tagihan. */
    val effectiveSn: String?
        get() = sn?.takeIf { it.isNotBlank() } ?: iakData?.sn?.takeIf { it.isNotBlank() }

    /** Bukti bayar pascabayar siap cetak, satu keterangan per baris. */
    val formattedResult: String
        get() = buildList {
            // Each line is added only when its value is non-null, so a reply without iakData
            // prints just Total, SN and Status.
            iakData?.tr_name?.let { add("Nama: $it") }
            iakData?.hp?.let { add("No. Pelanggan: $it") }
            iakData?.period?.let { add("Periode: $it") }
            // "%.0f" rounds to whole units using the JVM default locale, e.g. 15000.6 prints
            // "15001".
            iakData?.nominal?.let { add("Tagihan: ${"%.0f".format(it)}") }
            iakData?.admin?.let { add("Admin: ${"%.0f".format(it)}") }
            price?.let { add("Total: ${"%.0f".format(it)}") }
            effectiveSn?.let { add("SN: $it") }
            // Status is always the last line. It falls back from status to message to rc, or is
            // empty when all three are null.
            add("Status: ${status ?: message ?: rc.orEmpty()}")
        }.joinToString("\n")
}
