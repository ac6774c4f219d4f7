/*
 * Serializable request body for a void call that carries one email string.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable data class BoVoidRequest(val email: String)
