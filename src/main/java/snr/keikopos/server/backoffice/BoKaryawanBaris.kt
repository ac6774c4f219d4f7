/*
 * Declares one serializable row as a kotlinx data class whose optional fields take defaults when
 * missing.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * Only id and nama lack defaults, so decoding fails without them; gajiPokok and aktif default to
 * 0.0 and 1 but still accept explicit null.
 */
@Serializable
data class BoKaryawanBaris(
    val id: String, val kode: String = "", val nama: String,
    val nik: String? = null, val npwp: String? = null,
    val jabatan: String? = null, val telepon: String? = null,
    val tanggalMasuk: String? = null, val statusPtkp: String? = null,
    val gajiPokok: Double? = 0.0, val aktif: Int? = 1, val isDeleted: Int = 0)
