package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Jawaban umum: berhasil atau tidak, pesan, dan jeda tunggu (detik) bila dibatasi. */
@Serializable
data class GenericResponse(
    val status: Boolean = false,
    val message: String = "",
    val retryAfterDetik: Int? = null,
)
