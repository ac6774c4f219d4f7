/*
 * Groups several option lists and an optional tipeUsaha into one serializable response object.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts missing keys: lists become empty and tipeUsaha
 * becomes null.
 */
@Serializable
data class BoBarangOpsiResponse(
    val tipeUsaha: String? = null,
    val jenis: List<BoJenisItem> = emptyList(),
    val supplier: List<BoSupplierItem> = emptyList(),
    val tipeCustomer: List<BoTipeCustomerItem> = emptyList(),
    val tipeProduk: List<String> = emptyList(),
    val lokasi: List<BoLokasiItem> = emptyList(),
)
