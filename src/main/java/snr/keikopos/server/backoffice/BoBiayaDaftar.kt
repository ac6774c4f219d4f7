package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

// Daftar biaya beserta jumlah totalnya.
@Serializable
data class BoBiayaDaftar(val items: List<BoBiayaBaris>, val total: Int)
