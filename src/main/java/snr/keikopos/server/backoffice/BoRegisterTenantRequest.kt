/*
 * Holds a serializable payload of email, password, name and company details, where company phone,
 * address and business type are optional.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * A missing field decodes to its default, so an absent tipeUsaha becomes "Retail", while an
 * explicit null stays null.
 */
@Serializable
data class BoRegisterTenantRequest(
    val email: String,
    val password: String,
    val nama: String,
    val perusahaanNama: String,
    val perusahaanTlp: String? = null,
    val perusahaanAlamat: String? = null,
    val tipeUsaha: String? = "Retail",
)
