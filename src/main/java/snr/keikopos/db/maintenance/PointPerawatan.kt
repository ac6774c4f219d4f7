/*
 * Keeps customer loyalty points consistent with sales notes, and zeroes them when asked. A
 * customer's point is derived as pointAwal plus the active-note mutation in MUTASI_POINT.
 * Recalculating recomputes each note's pointGet with the shared point rules. When applied, it
 * writes the changed notes and then calls samakanPoint, which copies the derived value into
 * Customer.point for the affected customers. Clearing dormant points and resetting every customer
 * both go through nolkanPoint, which zeroes the point and offsets pointAwal. Every write runs in
 * one write transaction, dry runs use a reader connection, and each changed row gets a version
 * above its old one.
 */
package snr.keikopos.db.maintenance

import androidx.room.PooledConnection
import androidx.room.useReaderConnection
import kotlin.math.abs
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.shared.bulat2
import snr.keikopos.shared.point.PointPelanggan
import snr.keikopos.shared.point.pointDidapatNota

/*
 * Point pelanggan = point awal + (didapat − dipakai) nota aktif. Menolkan point menyetel point awal
 * ke −(mutasi nota) sehingga turunan itu juga nol dan point baru mulai dari nota berikutnya.
 */

data class HasilHitungUlangPoint(
    val notaDiperiksa: Int,
    val notaBerubah: Int,
    val notaNaik: Int,
    val notaTurun: Int,
    val dilewatiTanpaItem: Int,
    val customerDisesuaikan: Int,
    /** Konversi setelan toko (`point.konversi`, rupiah per point). */
    val konversiGlobal: Double,
)

/**
 * This is one row of the dormant list. point is the Customer.point column as stored.
 */
data class CustomerPointDorman(val id: String, val kode: String, val nama: String, val point: Double)

/**
 * diminta counts the ids as passed, duplicates included. diperbaiki counts only customers that
 * still held points and were zeroed.
 */
data class HasilHapusPoint(val diminta: Int, val diperbaiki: Int, val totalPointDihapus: Double)

/**
 * baris is the number of customers zeroed. totalPointSebelum is the sum of their point column
 * before the reset.
 */
data class HasilResetPoint(val baris: Int, val totalPointSebelum: Double)

/** Mutasi point nota aktif pelanggan (didapat − dipakai). */
private const val MUTASI_POINT =
    "IFNULL((SELECT SUM(IFNULL(j.pointGet, 0) - IFNULL(j.pointPay, 0)) FROM JualHead j WHERE j.customer = c.kode AND j.isDeleted = 0), 0)"

/**
 * Hitung ulang point didapat tiap nota jual aktif berpelanggan (sejak [sejakTanggal] bila diisi) dari
 * subtotal rincian ber-point, point yang dipakai dan konversi pelanggan atau toko, dengan syarat
 * anggota [PointPelanggan.anggotaEligible] pada tanggal nota. Nota tanpa rincian ber-point
 * dilewati. Dengan [terapkan], nota yang berubah ditulis lalu point pelanggannya disamakan ke ledger.
 */
suspend fun hitungUlangPointDariNota(db: KeikoDatabase, sejakTanggal: String?, terapkan: Boolean): HasilHitungUlangPoint {
    // The same closure serves both preview and apply, so the reported counts match what would be
    // written.
    val kerja: suspend (PooledConnection) -> HasilHitungUlangPoint = { c ->
        val konversi = c.daftar("SELECT nilai FROM SettingToko WHERE kode = 'point.konversi' AND isDeleted = 0") { it.getText(0) }
            .firstOrNull()?.trim()?.toDoubleOrNull() ?: 0.0
        val nota = c.daftar(
            "SELECT h.id, h.customer, h.tanggal, IFNULL(h.pointGet, 0), IFNULL(h.pointPay, 0), h.rowVersion, " +
                "(SELECT COUNT(*) FROM JualDetail d WHERE d.noTrx = h.noTrx AND d.isDeleted = 0 AND IFNULL(d.pointEnabled, 1) = 1), " +
                "(SELECT IFNULL(SUM(IFNULL(d.subTotal, 0)), 0) FROM JualDetail d WHERE d.noTrx = h.noTrx AND d.isDeleted = 0 AND IFNULL(d.pointEnabled, 1) = 1), " +
                "c.nonPoint, c.pointExpired, c.pointKonversi, c.id IS NOT NULL " +
                "FROM JualHead h LEFT JOIN Customer c ON c.id = (SELECT x.id FROM Customer x WHERE x.kode = h.customer AND x.isDeleted = 0 LIMIT 1) " +
                "WHERE h.isDeleted = 0 AND IFNULL(h.customer, '') <> '' AND (? IS NULL OR h.tanggal >= ?)",
            sejakTanggal, sejakTanggal,
        ) {
            // Column 11 is 1 when an active customer with the note's code exists. The LIMIT 1
            // subquery in the join picks a single such customer, so duplicate codes do not
            // multiply note rows.
            val ada = it.getInt(11) == 1
            // A note without a matching customer gets 0 new points. Otherwise anggotaEligible gets
            // the code, nonPoint, pointExpired and the note date, and pointDidapatNota gets the
            // point-enabled subtotal, the conversion chosen by konversiBerlaku and pointPay.
            val pointBaru = if (ada && PointPelanggan.anggotaEligible(
                    it.getText(1), if (it.isNull(8)) null else it.getInt(8), true,
                    if (it.isNull(9)) null else it.getText(9), it.getText(2),
                )
            ) pointDidapatNota(it.getDouble(7), PointPelanggan.konversiBerlaku(if (it.isNull(10)) null else it.getDouble(10), konversi), it.getDouble(4))
            else 0.0
            // adaItem is true when the note has at least one live detail with pointEnabled null or
            // 1. Notes without such a detail are never marked as changed.
            NotaPoint(it.getText(0), it.getText(1), it.getDouble(3), pointBaru, it.getLong(5), it.getInt(6) > 0)
        }
        val berubah = nota.filter { it.adaItem && abs(it.pointBaru - it.pointLama) > TOLERANSI_STOK }
        val pelanggan = berubah.map { it.customer }.toSet()
        var disesuaikan = pelanggan.size
        if (terapkan && berubah.isNotEmpty()) {
            // Each changed note gets a version from versiSesudah, which is always above its old
            // rowVersion.
            berubah.forEach { c.jalankan("UPDATE JualHead SET pointGet = ?, rowVersion = ? WHERE id = ?", it.pointBaru, db.versiSesudah(it.rowVersion), it.id) }
            // When applied, the count becomes the number of customers whose stored point actually
            // differed. In a preview it stays at the number of customers touched by changed notes.
            disesuaikan = c.samakanPoint(db, pelanggan.toList())
        }
        HasilHitungUlangPoint(
            nota.size, berubah.size, berubah.count { it.pointBaru > it.pointLama }, berubah.count { it.pointBaru < it.pointLama },
            nota.count { !it.adaItem }, disesuaikan, konversi,
        )
    }
    // Writing happens only when terapkan is set. A preview only reads, through a reader
    // connection.
    return if (terapkan) db.transaksiTulis(kerja) else db.useReaderConnection { kerja(it) }
}

/**
 * Holds one note's id, customer, old pointGet, recomputed point, rowVersion and whether it has
 * point-enabled details.
 */
private class NotaPoint(val id: String, val customer: String, val pointLama: Double, val pointBaru: Double, val rowVersion: Long, val adaItem: Boolean)

/** Samakan point pelanggan [kodes] dengan point awal + mutasi nota; hasil: jumlah pelanggan yang berubah. */
private suspend fun PooledConnection.samakanPoint(db: KeikoDatabase, kodes: List<String>): Int = kodes.chunked(500).sumOf { bagian ->
    daftar(
        "SELECT c.id, IFNULL(c.point, 0), c.pointAwal, $MUTASI_POINT, c.rowVersion FROM Customer c " +
            "WHERE c.isDeleted = 0 AND c.kode IN (${tanda(bagian.size)})", *bagian.toTypedArray(),
    ) { Triple(it.getText(0), it.getDouble(1) to PointPelanggan.pointTurunan(it.getDouble(2), it.getDouble(3)), it.getLong(4)) }
        .filter { abs(it.second.first - it.second.second) > TOLERANSI_STOK }
        .onEach { (id, p, versi) -> jalankan("UPDATE Customer SET point = ?, rowVersion = ? WHERE id = ?", p.second, db.versiSesudah(versi), id) }
        .size
}

/** Nolkan point pelanggan aktif yang memenuhi [syarat] (point = 0, point awal = −mutasi nota); hasil: jumlah dan total point sebelumnya. */
private suspend fun PooledConnection.nolkanPoint(db: KeikoDatabase, syarat: String, vararg nilai: Any?, versi: Long? = null): Pair<Int, Double> {
    // The new pointAwal is the negated note mutation, so pointAwal plus mutation comes to 0. A
    // mutation of 120.5 gives a pointAwal of -120.5.
    val baris = daftar(
        "SELECT c.id, IFNULL(c.point, 0), $MUTASI_POINT, c.rowVersion FROM Customer c WHERE c.isDeleted = 0 AND $syarat", *nilai,
    ) { Triple(it.getText(0), it.getDouble(1) to it.getDouble(2), it.getLong(3)) }
    // Without versi, the row gets versiSesudah(rv). With versi (sekarang) the row gets that value,
    // but never less than rv + 1.
    baris.forEach { (id, p, rv) ->
        jalankan("UPDATE Customer SET point = 0, pointAwal = ?, rowVersion = ? WHERE id = ?", bulat2(-p.second), maxOf(versi ?: db.versiSesudah(rv), rv + 1), id)
    }
    // The returned total sums the point column as read before zeroing, not the derived value.
    return baris.size to bulat2(baris.sumOf { it.second.first })
}

/** Pelanggan aktif yang masih menyimpan point tetapi tidak punya nota aktif sejak [sejakTanggal] (yyyy-MM-dd). */
suspend fun daftarCustomerPointDorman(db: KeikoDatabase, sejakTanggal: String): List<CustomerPointDorman> =
    db.baca(
        "SELECT c.id, c.kode, c.nama, c.point FROM Customer c WHERE c.isDeleted = 0 AND IFNULL(c.point, 0) > 0 " +
            "AND NOT EXISTS (SELECT 1 FROM JualHead j WHERE j.customer = c.kode AND j.isDeleted = 0 AND j.tanggal >= ?) ORDER BY c.kode",
        sejakTanggal,
    ) { CustomerPointDorman(it.getText(0), it.getText(1), it.getText(2), it.getDouble(3)) }

/** Nolkan point pelanggan [ids] yang masih ber-point. */
suspend fun hapusPointDorman(db: KeikoDatabase, ids: List<String>): HasilHapusPoint = db.transaksiTulis { c ->
    ids.distinct().chunked(500).map { bagian ->
        c.nolkanPoint(db, "IFNULL(c.point, 0) > 0 AND c.id IN (${tanda(bagian.size)})", *bagian.toTypedArray())
    }.let { h -> HasilHapusPoint(ids.size, h.sumOf { it.first }, bulat2(h.sumOf { it.second })) }
}

/** Nolkan point semua pelanggan aktif yang point atau turunannya tidak nol; [sekarang] = versi baris (ms). */
suspend fun resetPointSemuaCustomer(db: KeikoDatabase, sekarang: Long): HasilResetPoint = db.transaksiTulis { c ->
    val (baris, total) = c.nolkanPoint(db, "(ABS(IFNULL(c.point, 0)) > ? OR ABS(IFNULL(c.pointAwal, 0) + $MUTASI_POINT) > ?)",
        TOLERANSI_STOK, TOLERANSI_STOK, versi = sekarang)
    // A customer is included if either the stored point or pointAwal plus mutation exceeds
    // TOLERANSI_STOK. So rows whose point column is already 0 are still re-offset.
    HasilResetPoint(baris, total)
}
