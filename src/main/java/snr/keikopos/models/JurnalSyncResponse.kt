package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Journal heads changed since a device's version, with all lines of those heads. */
@Serializable
data class JurnalSyncResponse(
    val heads: List<JurnalHeadModel> = emptyList(),
    val details: List<JurnalDetailModel> = emptyList(),
)
