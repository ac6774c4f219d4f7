/*
 * Wraps BoPpobDepositCaraBayar entries so serialization encodes them under one items field.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

@Serializable
data class BoPpobDepositCaraBayarDaftar(
    val items: List<BoPpobDepositCaraBayar>,
)
