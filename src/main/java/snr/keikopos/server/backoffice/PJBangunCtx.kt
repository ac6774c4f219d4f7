package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.JualDetailEntity

/**
 * Konteks resolusi dari jurnal_pemetaan/akun_coa + item per transaksi.
 */
internal class PJBangunCtx(
    /** function_code → kode akun (COA user). */
    val pemetaan: Map<String, String>,
    /** kode akun → nama (akun_coa). */
    val namaAkun: Map<String, String>,
    /** kode_barang → tipe_produk (untuk persediaan BB/BJ). */
    val tipeProdukBarang: Map<String, String>,
    val pkpAktif: Boolean,
    /** source_trx_id yang sudah ada. */
    val existingSourceIds: MutableSet<String>,
    // Detail item per nota jual.
    val jualDetailPerNota: Map<String, List<JualDetailEntity>> = emptyMap()
) {
    // Kode akun untuk function_code; string kosong bila tidak dipetakan.
    fun findKode(functionCode: String): String = pemetaan[functionCode].orEmpty()

    // Nama akun dari akun_coa; bila tidak ada, kode itu sendiri yang dikembalikan.
    fun getNama(kode: String): String = namaAkun[kode] ?: kode

    /**
     * Delegates to pjIdHarian with the same arguments; seq defaults to 0 when a day needs only one
     * journal of this suffix.
     */
    fun idHarian(hari: String, suffix: String, seq: Int = 0) = pjIdHarian(hari, suffix, seq)

    /**
     * Akun persediaan sesuai tipe produk.
     *   Urutan fallback:
     *     BAHAN_BAKU  → STOCK_BAHAN_BAKU → PERSEDIAAN → "1111031001"
     *     BARANG_JADI → STOCK_BARANG_JADI → PERSEDIAAN → "1111031001"
     *     lainnya     → PERSEDIAAN → "1111031001"
     */
    fun persediaanAkunFor(tipeProduk: String?): String = when (tipeProduk) {
        "BAHAN_BAKU" -> findKode("STOCK_BAHAN_BAKU").ifBlank { findKode("PERSEDIAAN").ifBlank { "1111031001" } }
        "BARANG_JADI" -> findKode("STOCK_BARANG_JADI").ifBlank { findKode("PERSEDIAAN").ifBlank { "1111031001" } }
        else -> findKode("PERSEDIAAN").ifBlank { "1111031001" }
    }

    /** tipe_produk barang, atau null bila tidak dikenal. */
    fun tipeProduk(kodeBarang: String): String? = tipeProdukBarang[kodeBarang]
}
