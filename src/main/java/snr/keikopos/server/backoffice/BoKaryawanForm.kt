/*
 * Holds one submitted form as plain values: email and nama are required, and every other field may
 * be omitted, falling back to null, or to 0.0 for gajiPokok and 1 for aktif.
 */
package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer, so fields that have defaults may be missing from
 * the input, and by default those default values are left out when encoding.
 */
@Serializable
data class BoKaryawanForm(
    val email: String,
    val id: String? = null,
    val nama: String,
    val kode: String? = null,
    val nik: String? = null,
    val npwp: String? = null,
    val jabatan: String? = null,
    val alamat: String? = null,
    val telepon: String? = null,
    val tanggalMasuk: String? = null,
    val statusPtkp: String? = null,
    val gajiPokok: Double? = 0.0,
    val aktif: Int? = 1,
    val keterangan: String? = null
)
