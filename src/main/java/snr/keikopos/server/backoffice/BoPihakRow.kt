/*
 * Holds one row of four text fields and two amounts for kotlinx serialization.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Property names become encoded keys, so renaming one changes the format.
 */
@Serializable
data class BoPihakRow(
    val noTrx: String,
    val tanggal: String,
    val jTempo: String,
    val pihak: String,
    val total: Double,
    val sisa: Double,
)
