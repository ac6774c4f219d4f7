package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so a body missing either key still decodes; an empty userIdVoid means
 * unknown.
 */
@Serializable data class BoVoidJualPayload(
    val reason: String = "Dibatalkan lewat Back Office",
    /** userId yang mengeksekusi void di Back Office; kosong bila tak diketahui. */
    val userIdVoid: String = "",
)
