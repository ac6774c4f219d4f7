/*
 * Replaces stored stock with book stock in two report lists, one per location and one per item.
 * Variant items and items without book data are left unchanged.
 */
package snr.keikopos.shared.laporan

import snr.keikopos.models.StockModel
import snr.keikopos.models.v_BarangModel

/**
 * Baris stok per lokasi dengan stok diganti nilai buku (ledger dokumen), kunci peta buku
 * "kode|lokasi". Barang bervarian ([kodeVarian]) tetap memakai stok tersimpan; tanpa peta buku
 * ([stokBukuPerLokasi] null) daftar tidak diubah. Kode yang punya buku tetapi tidak di lokasi itu
 * bernilai 0; kode tanpa buku sama sekali tetap memakai stok tersimpan. Nilai baris ikut stok buku × hpp.
 */
fun List<StockModel>.timpaStokBukuBarisStok(
    stokBukuPerKode: Map<String, Double>,
    stokBukuPerLokasi: Map<String, Number>?,
    kodeVarian: Set<String>,
): List<StockModel> {
    if (stokBukuPerLokasi == null) return this
    return map { s ->
        val buku = stokBukuPerLokasi["${s.kode}|${s.lokasi_id}"]?.toDouble() ?: if (s.kode in stokBukuPerKode) 0.0 else null
        // A null hpp makes nilai 0.0.
        if (s.kode in kodeVarian || buku == null) s else s.copy(stok = buku, nilai = buku * (s.hpp ?: 0.0))
    }
}

/**
 * Katalog barang dengan stok total diganti jumlah stok buku semua lokasi; barang bervarian dan
 * kode tanpa buku tidak diubah.
 */
fun List<v_BarangModel>.timpaStokBukuKatalogBarang(
    stokBukuPerKode: Map<String, Double>,
    kodeVarian: Set<String>,
): List<v_BarangModel> = map { b ->
    if (b.kode in kodeVarian) b else stokBukuPerKode[b.kode]?.let { b.copy(stok = it) } ?: b
}
