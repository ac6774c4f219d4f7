/*
 * Serializable email-and-password pair carried by a back-office login request.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoLoginMasterRequest(
    val email: String,
    val password: String
){
    companion object
}
