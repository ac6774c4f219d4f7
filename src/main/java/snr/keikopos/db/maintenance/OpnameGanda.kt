/*
 * Detects stock opnames recorded twice and repairs them. opnameGanda groups active, non-draft
 * opnames by item, location, variant, unit, batch, day and rounded sebelum, and marks every member
 * except the newest. kolomOpnameMenyimpang compares each Stock row's opname column with the opname
 * total in StokLedger. periksaOpnameGanda only counts. rapikanOpnameGanda removes the extra
 * opnames, re-reads the deviations, shifts the Stock rows, and brackets its writes with seqJejak
 * and tandaiJejak.
 */
package snr.keikopos.db.maintenance

import androidx.room.PooledConnection
import androidx.room.useReaderConnection
import kotlin.math.abs
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.upsertStockOpnamesWithTriggers

/** Hasil periksa opname ganda. */
data class PeriksaOpnameGanda(
    /** Kelompok opname ganda. */
    val jumlahOpnameGanda: Int,
    /** Baris Stock yang kolom opname-nya tidak sama dengan jumlah selisih opname aktif. */
    val jumlahKolomMenyimpang: Int,
    /** Opname yang akan ditandai hapus (semua anggota kelompok selain yang terbaru). */
    val jumlahOpnameDihapus: Int,
) {
    /**
     * True when there are no duplicate groups and no deviating columns.
     */
    val kosong: Boolean get() = jumlahOpnameGanda == 0 && jumlahKolomMenyimpang == 0
}

data class RapikanOpnameGanda(val opnameDitombstone: Int, val barisStockDiperbarui: Int)

/**
 * Opname ganda: opname aktif (bukan draft) untuk barang, lokasi, varian, unit dan batch yang sama,
 * pada hari yang sama dan dari stok buku (sebelum) yang sama — hitungan yang sama diterapkan dua kali.
 * Hasil: (id, kunci kode|lokasi) tiap anggota kelompok; id kosong untuk anggota terbaru yang dipertahankan.
 */
private suspend fun PooledConnection.opnameGanda(): List<Pair<String, String>> {
    /**
     * The same partition is used for the row number and the group size. sebelum is rounded to 4
     * decimals, and dates compare by their first 10 characters.
     */
    val kelompok = "PARTITION BY kodeBarang, COALESCE(NULLIF(TRIM(lokasi), ''), 'TK'), IFNULL(varianId, ''), IFNULL(unitId, ''), " +
        "IFNULL(noBatch, ''), substr(IFNULL(tanggal, ''), 1, 10), ROUND(IFNULL(sebelum, 0), 4)"
    /**
     * Only groups with more than one member are returned. The newest member by date, version and
     * id gets n = 1 and its id is blanked; the others keep their ids.
     */
    return daftar(
        "SELECT id, kodeBarang || '|' || COALESCE(NULLIF(TRIM(lokasi), ''), 'TK'), n FROM (SELECT id, kodeBarang, lokasi, " +
            "ROW_NUMBER() OVER ($kelompok ORDER BY tanggal DESC, rowVersion DESC, id DESC) AS n, COUNT(*) OVER ($kelompok) AS jumlah " +
            "FROM StockOpname WHERE isDeleted = 0 AND isDraft = 0) WHERE jumlah > 1"
    ) { Triple(it.getText(0), it.getText(1), it.getInt(2)) }
        .map { (id, kunci, n) -> (if (n == 1) "" else id) to kunci }
}

/** Baris Stock aktif yang kolom opname-nya menyimpang dari ledger: (id, kunci, selisih ledger − kolom). */
private suspend fun PooledConnection.kolomOpnameMenyimpang(): List<Triple<String, String, Double>> {
    // Ledger opname totals per kode|lokasi, using lokasi as stored in StokLedger.
    val ledger = daftar("SELECT kode || '|' || lokasi, SUM(qty) FROM StokLedger WHERE jenis = 'opname' AND kode IS NOT NULL GROUP BY kode, lokasi") {
        it.getText(0) to it.getDouble(1)
    }.toMap()
    return daftar("SELECT id, kode, lokasi, opname FROM Stock WHERE isDeleted = 0") {
        val kunci = "${it.getText(1)}|${lokasiBaku(it.getText(2))}"
        // The difference is ledger minus column: a ledger of 12 and a column of 10 give 2. A key
        // with no ledger rows counts as 0.
        Triple(it.getText(0), kunci, (ledger[kunci] ?: 0.0) - it.getDouble(3))
    }.filter { abs(it.third) > TOLERANSI_STOK }
}

/** Periksa opname ganda dan kolom opname yang menyimpang; tidak mengubah apa pun. */
suspend fun periksaOpnameGanda(db: KeikoDatabase): PeriksaOpnameGanda = db.useReaderConnection { c ->
    val ganda = c.opnameGanda()
    // Groups are counted through their kept member (blank id), deletions through the rest. A group
    // of three adds 1 group and 2 deletions.
    PeriksaOpnameGanda(ganda.count { it.first.isEmpty() }, c.kolomOpnameMenyimpang().size, ganda.count { it.first.isNotEmpty() })
}

/**
 * Rapikan opname ganda: tiap kelompok hanya menyisakan opname terbaru, sisanya ditandai hapus dan
 * efek selisihnya pada stok dibalik; lalu kolom opname baris Stock yang masih menyimpang disamakan
 * dengan ledger (stok bergeser sebesar bedanya). Jejak sync tulisan ini ditandai [updatedByDevice].
 */
suspend fun rapikanOpnameGanda(db: KeikoDatabase, updatedByDevice: String): RapikanOpnameGanda = db.transaksiTulis { c ->
    val seqAwal = c.seqJejak()
    // Only the non-kept members; their entities are loaded in chunks of 500 ids.
    val hapus = c.opnameGanda().filter { it.first.isNotEmpty() }
    val dao = db.stockOpnameDao()
    val entitas = hapus.chunked(500).flatMap { bagian -> dao.selectByIds(bagian.map { it.first }) }
    // The entities go in as the second list, each with a new version from versiSesudah.
    upsertStockOpnamesWithTriggers(emptyList(), entitas.map { it.copy(rowVersion = db.versiSesudah(it.rowVersion)) }, dao, db.stockDao())
    // Read after the opname writes, so the deviations reflect the ledger those writes left.
    val menyimpang = c.kolomOpnameMenyimpang()
    // One version is shared by every stock update and its tanggalUpdate.
    val versi = versiBlok(db, 1)
    for ((id, _, beda) in menyimpang) {
        // opname and stok move by the same beda, so stok minus opname is unchanged. SET
        // expressions read pre-update values, so stokVal uses old stok plus beda.
        c.jalankan(
            "UPDATE Stock SET opname = opname + ?, stok = stok + ?, stokVal = (stok + ?) * hpp, " +
                "rowVersion = MAX(?, rowVersion + 1), tanggalUpdate = ? WHERE id = ?",
            beda, beda, beda, versi, versi, id,
        )
    }
    // Marks trace entries from seqAwal, which was taken before any write in this transaction, with
    // updatedByDevice.
    c.tandaiJejak(seqAwal, updatedByDevice)
    // Stock rows are counted once per distinct key across deleted opnames and adjusted rows.
    RapikanOpnameGanda(entitas.size, (hapus.map { it.second } + menyimpang.map { it.second }).toSet().size)
}
