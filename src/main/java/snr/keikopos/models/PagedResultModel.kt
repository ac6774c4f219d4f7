package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Satu halaman hasil: jumlah semua baris, ukuran dan nomor halaman, jumlah halaman, isi. */
@Serializable
data class PagedResultModel<T>(
    val countAll: Int = 0,
    val pageSize: Int = 0,
    val page: Int = 1,
    val countPage: Int = 0,
    val result: List<T> = emptyList(),
)
