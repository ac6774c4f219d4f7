/*
 * Carries an email and a token together as one serializable value.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so input that lacks either one still decodes, and the missing field
 * becomes an empty string.
 */
@Serializable
data class PairRequest(val email: String = "", val token: String = "")
