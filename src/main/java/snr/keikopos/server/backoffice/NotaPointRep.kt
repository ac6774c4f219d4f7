/*
 * Immutable noTrx record; every field is non-null and part of equality.
 */
package snr.keikopos.server.backoffice

data class NotaPointRep(
    val tanggal:String,
    val noTrx:String,
    val total:Double,
    val nonPoint:Double,
    val get:Double,
    val pay:Double
)
