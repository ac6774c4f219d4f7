/*
 * Maps a tier name to a device limit.
 */
package snr.keikopos.server

fun getMaxDevices(tier: String): Int {
    // Case-insensitive, so "basic" gives 10; unknown tiers get SMALL's 3.
    return when (tier.uppercase()) {
        "SMALL" -> 3
        "BASIC" -> 10
        "ENTERPRISE" -> 0
        else -> 3
    }
}
