/*
 * Serializable result of a detail lookup: success flag, message, optional spk row, and its bahan
 * and hasil lists.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Defaults let payloads omit spk, bahan or hasil; missing keys decode as null or empty lists.
 */
@Serializable
data class BoSektorSpkDetailResponse(
    val success: Boolean,
    val message: String,
    val spk: BoSektorSpkRow? = null,
    val bahan: List<BoSektorSpkBahan> = emptyList(),
    val hasil: List<BoSektorSpkHasil> = emptyList(),
)
