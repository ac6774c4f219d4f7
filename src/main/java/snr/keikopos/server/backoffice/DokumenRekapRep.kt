/*
 * Immutable record of one document's amounts; only tanggal and userId accept null.
 */
package snr.keikopos.server.backoffice

data class DokumenRekapRep(
    val jenis:String,
    val noTrx:String,
    val tanggal:String?,
    val userId:String?,
    val tunai:Double,
    val nonTunai:Double,
    val point:Double,
    val total:Double,
    val sisa:Double,
)
