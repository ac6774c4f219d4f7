package snr.keikopos.server

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, so renaming one changes the format.
 */
@Serializable
data class SelisihTabel(
    val tabel: String,
    /** true = data berbeda antar perangkat. */
    val beda: Boolean,
    val perangkat: List<SelisihDevice>
)
