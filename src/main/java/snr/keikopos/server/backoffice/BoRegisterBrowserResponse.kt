/*
 * Serializable result of registering a browser, with optional terminal and browser identifiers.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * The defaults let a reply be built from the success flag alone.
 */
@Serializable
data class BoRegisterBrowserResponse(
    val success: Boolean,
    val message: String = "",
    val terminalId: String? = null,
    val browserId: String? = null,
)
