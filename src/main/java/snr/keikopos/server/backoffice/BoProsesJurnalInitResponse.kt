/*
 * Carries one serializable reply that pairs a success flag and message with default strings, lists
 * of rows and strings, and two further fields.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any field,
 * and a bare instance reports success with empty data.
 */
@Serializable
data class BoProsesJurnalInitResponse(
    val success: Boolean = true,
    val message: String = "",
    val defaultDari: String = "",
    val defaultSampai: String = "",
    val jenisTransaksi: List<BoProsesJurnalJenisRow> = emptyList(),
    val fungsiAkun: List<String> = emptyList(),
    val pemetaanHilang: List<BoProsesJurnalPemetaanRow> = emptyList(),
    val pkpAktif: Boolean = false,
    val tanggalTerakhirAuto: String = "",
    val tanggalSeharusnya: String = ""
)
