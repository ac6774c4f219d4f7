/*
 * Serializable value record for one item line, holding code and name, requested and served
 * quantities, dosing text fields, batch and expiry strings, and an integer isDeleted flag.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing fields and a no-argument instance is
 * possible.
 */
@Serializable
data class BoSektorResepItem(
    val id:                String = "",
    val idx:               Int    = 0,
    val kodeBarang:        String = "",
    val namaBarang:        String = "",
    val qtyResep:          Double = 0.0,
    val qtyDilayani:       Double = 0.0,
    val satuan:            String = "",
    val frekuensi:         String = "",
    val dosisPerMinum:     String = "",
    val waktuMinum:        String = "",
    val keteranganMinum:   String = "",
    val noBatch:           String = "",
    val tglExpired:        String = "",
    val isDeleted:         Int    = 0,

    )
