package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** Data hapus akun COA. */
@Serializable
data class BoCoaHapus(val email: String, val kodeAkun: String)
