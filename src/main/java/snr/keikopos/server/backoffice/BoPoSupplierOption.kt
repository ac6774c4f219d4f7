/*
 * Serializable supplier option whose kode and nama have no defaults, so both must be present.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPoSupplierOption(
    val kode: String,
    val nama: String,
)
