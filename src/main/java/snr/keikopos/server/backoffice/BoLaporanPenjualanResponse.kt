package snr.keikopos.server.backoffice

import kotlinx.serialization.Serializable

/** @Serializable — { success, message, dari, sampai, ringkasan, paginasi, rows } */
@Serializable
data class BoLaporanPenjualanResponse(
    val success   : Boolean,
    val message   : String,
    val dari      : String,
    val sampai    : String,
    val ringkasan : BoLaporanRingkasan?,
    val paginasi  : BoLaporanPaginasi?,
    val rows      : List<BoNotaRow>,         // list nota
)
