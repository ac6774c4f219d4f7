package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Body permintaan job cetak untuk agent.
 * Berisi raw byte (base64) atau teks polos.
 */
@Serializable
data class AgentJobRequest(
    val email: String = "",
    val printer: String? = null,
    val bytesBase64: String? = null,
    val teks: String? = null,
    val jenis: String = "test",
    // Opsional: data nota dan setelan cetak.
    val nota: JsonObject? = null,
    val setelan: JsonObject? = null
)
