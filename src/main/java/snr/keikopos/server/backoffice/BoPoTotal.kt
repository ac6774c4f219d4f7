/*
 * Serializable record of one integer count and four decimal totals, each defaulting to zero when
 * omitted.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPoTotal(
    val barang: Int = 0,
    val terjual: Double = 0.0,
    val order: Double = 0.0,
    val nilaiOrder: Double = 0.0,
    val stok: Double = 0.0,
)
