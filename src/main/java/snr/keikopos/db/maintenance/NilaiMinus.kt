/*
 * Finds negative stock and negative remaining balances on purchase and sales notes, and repairs a
 * chosen subset. pindaiNilaiMinus reads three lists and returns counts, absolute rupiah sums and a
 * preview capped at BATAS_PRATINJAU rows. barisAmanDicentangSemua decides which rows join a
 * select-all. terapkanPerbaikanMinus re-reads each chosen row inside one write transaction and
 * zeroes negative stock through a single opname document written after the loop. It also sets
 * negative note balances to zero and reconciles the party's saldo.
 */
package snr.keikopos.db.maintenance

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.abs
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.RekonsiliasiSaldoPihak
import snr.keikopos.db.dao.upsertStockOpnamesWithTriggers
import snr.keikopos.db.entities.StockOpnameEntity
import snr.keikopos.shared.penjualan.lunasDariSisa

enum class JenisMinus { STOK, HUTANG, PIUTANG }

/**
 * Satu nilai minus. STOK: baris Stock [id] barang [kode] di [lokasi], [nilai] = stok, [rupiah] =
 * stok × hpp. HUTANG/PIUTANG: nota beli/jual [id] bernomor [kode], [nilai] = [rupiah] = sisa.
 */
data class BarisMinus(
    val jenis: JenisMinus,
    val id: String,
    val kode: String,
    val lokasi: String?,
    val nilai: Double,
    val rupiah: Double,
    /** Barang punya varian aktif (stoknya mengikuti varian). */
    val bervarian: Boolean,
)

/** Hasil pindai nilai minus; nilai* dalam rupiah mutlak. [baris] paling banyak [BATAS_PRATINJAU], sisanya [terpotong]. */
data class PindaiMinus(
    val jumlahStok: Int, val nilaiStok: Double,
    val jumlahHutang: Int, val nilaiHutang: Double,
    val jumlahPiutang: Int, val nilaiPiutang: Double,
    val terpotong: Int,
    val baris: List<BarisMinus>,
)

/**
 * diminta is the number of rows passed in, diterapkan those repaired, and dilewati those no longer
 * active or negative.
 */
data class HasilPerbaikanMinus(val diminta: Int, val diterapkan: Int, val dilewati: Int)

private const val BATAS_PRATINJAU = 500

/** Sisa minus nota di bawah nilai ini dianggap sisa pembulatan. */
private const val SISA_PEMBULATAN = 1.0

/** Cari stok minus (baris Stock aktif) dan sisa hutang/piutang minus (nota aktif). */
suspend fun pindaiNilaiMinus(db: KeikoDatabase): PindaiMinus {
    // Stock strictly below −TOLERANSI_STOK, most negative first; bervarian is true when the item
    // has an active BarangVarian.
    val stok = db.baca(
        "SELECT s.id, s.kode, s.lokasi, s.stok, s.stok * s.hpp, EXISTS (SELECT 1 FROM BarangVarian v " +
            "WHERE v.kodeBarang = s.kode AND v.isDeleted = 0) FROM Stock s WHERE s.isDeleted = 0 AND s.stok < ? ORDER BY s.stok",
        -TOLERANSI_STOK,
    ) { BarisMinus(JenisMinus.STOK, it.getText(0), it.getText(1), lokasiBaku(it.getText(2)), it.getDouble(3), it.getDouble(4), it.getInt(5) == 1) }
    // The remaining balance is sisaFaktur, else sisa, else 0. Only values below −TOLERANSI_RUPIAH
    // are listed, most negative first.
    suspend fun nota(jenis: JenisMinus, tabel: String) = db.baca(
        "SELECT id, noTrx, COALESCE(sisaFaktur, sisa, 0) FROM $tabel WHERE isDeleted = 0 " +
            "AND COALESCE(sisaFaktur, sisa, 0) < ? ORDER BY 3",
        -TOLERANSI_RUPIAH,
    ) { BarisMinus(jenis, it.getText(0), it.getText(1), null, it.getDouble(2), it.getDouble(2), false) }
    val hutang = nota(JenisMinus.HUTANG, "BeliHead")
    val piutang = nota(JenisMinus.PIUTANG, "JualHead")
    // Preview order is stock, payables, then receivables, so long stock lists push notes past the
    // cap. For example, 450 stock rows and 80 note rows give terpotong 30.
    val semua = stok + hutang + piutang
    return PindaiMinus(
        stok.size, stok.sumOf { abs(it.rupiah) },
        hutang.size, hutang.sumOf { abs(it.rupiah) },
        piutang.size, piutang.sumOf { abs(it.rupiah) },
        (semua.size - BATAS_PRATINJAU).coerceAtLeast(0),
        semua.take(BATAS_PRATINJAU),
    )
}

/**
 * Baris yang aman ikut bila semua dicentang: stok minus barang tanpa varian (dinolkan lewat opname),
 * dan sisa nota minus yang hanya sisa pembulatan.
 */
fun barisAmanDicentangSemua(baris: BarisMinus): Boolean = when (baris.jenis) {
    // Variant stock is left out. A note joins only if its absolute balance is under
    // SISA_PEMBULATAN: −0.40 joins, −1.00 does not.
    JenisMinus.STOK -> !baris.bervarian
    else -> abs(baris.nilai) < SISA_PEMBULATAN
}

/** Ringkasan satu kalimat hasil pindai. */
fun teksRingkasMinus(h: PindaiMinus): String =
    if (h.jumlahStok + h.jumlahHutang + h.jumlahPiutang == 0) "Tidak ada nilai minus."
    else "Stok minus ${h.jumlahStok} baris, hutang minus ${h.jumlahHutang} nota, piutang minus ${h.jumlahPiutang} nota"

/**
 * Perbaiki [pilihan] dalam satu transaksi. Stok minus dinolkan lewat satu dokumen opname (nomor
 * `MN` + yyMMdd + urut), sehingga buku dokumen ikut nol; sisa nota minus dijadikan 0 (lunas) lalu
 * saldo pihaknya disamakan ke ledger. Baris yang sudah tidak minus dilewati.
 */
suspend fun terapkanPerbaikanMinus(db: KeikoDatabase, pilihan: List<BarisMinus>): HasilPerbaikanMinus = db.transaksiTulis {
    // One timestamp drives the number prefix and every opname date.
    val sekarang = LocalDateTime.now()
    val opname = mutableListOf<StockOpnameEntity>()
    var diterapkan = 0
    val prefix = "MN" + sekarang.format(DateTimeFormatter.ofPattern("yyMMdd"))
    // Every opname line shares this number, which continues the highest stored number with the
    // same prefix. A stored suffix of 0007 gives 0008, and a missing or non-numeric suffix gives
    // 0001.
    val noTrx = prefix + ((db.stockOpnameDao().getMaxNoTrxWithPrefix(prefix)?.removePrefix(prefix)?.toIntOrNull() ?: 0) + 1)
        .toString().padStart(4, '0')
    for (b in pilihan) {
        when (b.jenis) {
            JenisMinus.STOK -> {
                // The row is re-read. If it is deleted or no longer below −TOLERANSI_STOK,
                // continue skips it and it is not counted as applied.
                val s = db.stockDao().selectById(b.id)?.takeIf { it.isDeleted == 0 && it.stok < -TOLERANSI_STOK } ?: continue
                // The opname counts 0 against the current stock. For example, stock −4 at hpp 2500
                // gives selisih 4 and subTotal 10000. Each line takes its own versiBlok version.
                opname += StockOpnameEntity(
                    id = UUID.randomUUID().toString(), noTrx = noTrx,
                    tanggal = sekarang.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                    kodeBarang = s.kode, namaBarang = s.nama, lokasi = s.lokasi, sebelum = s.stok, sekarang = 0.0,
                    selisih = -s.stok, hpp = s.hpp, subTotal = -s.stok * s.hpp, keterangan = "Perbaikan stok minus",
                    rowVersion = versiBlok(db, 1),
                )
            }
            JenisMinus.HUTANG -> {
                val h = db.beliDao().selectHeadById(b.id)?.takeIf { it.isDeleted == 0 && (it.sisaFaktur ?: it.sisa ?: 0.0) < -TOLERANSI_RUPIAH } ?: continue
                // Both remaining fields become 0, and lunas comes from lunasDariSisa(0.0). The
                // supplier's saldo is then reconciled, but only when the note has a supplier.
                db.beliDao().upsertHead(h.copy(sisa = 0.0, sisaFaktur = 0.0, lunas = lunasDariSisa(0.0), rowVersion = db.versiSesudah(h.rowVersion)))
                h.supplier?.let { RekonsiliasiSaldoPihak.supplier(db.supplierDao(), db.beliDao(), it) }
            }
            JenisMinus.PIUTANG -> {
                val h = db.jualDao().selectHeadById(b.id)?.takeIf { it.isDeleted == 0 && (it.sisaFaktur ?: it.sisa ?: 0.0) < -TOLERANSI_RUPIAH } ?: continue
                // The same as for payables, reconciling the customer's saldo instead.
                db.jualDao().upsertHead(h.copy(sisa = 0.0, sisaFaktur = 0.0, lunas = lunasDariSisa(0.0), rowVersion = db.versiSesudah(h.rowVersion)))
                h.customer?.let { RekonsiliasiSaldoPihak.pelanggan(db.customerDao(), db.jualDao(), it) }
            }
        }
        // Reached only for rows not skipped by continue.
        diterapkan++
    }
    // The opname lines are written once after the loop, with no second-list entries, still inside
    // the same transaction.
    if (opname.isNotEmpty()) upsertStockOpnamesWithTriggers(opname, emptyList(), db.stockOpnameDao(), db.stockDao())
    HasilPerbaikanMinus(pilihan.size, diterapkan, pilihan.size - diterapkan)
}
