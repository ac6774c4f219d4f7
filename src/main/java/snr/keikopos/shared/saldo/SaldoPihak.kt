/*
 * Party balances for the receivable and payable cards. Opening balances per customer or supplier
 * are read from SettingToko keys; the derived balances are rounded sums with nulls taken as zero;
 * and a supplier down-payment ledger keeps track of how much is left and undoes use by a voided
 * purchase.
 */
package snr.keikopos.shared.saldo

import kotlin.math.max
import snr.keikopos.db.dao.SettingTokoDao
import snr.keikopos.db.dao.UangMukaSupplierDao
import snr.keikopos.shared.bulat2

/**
 * Saldo awal pihak untuk kartu piutang/hutang, disimpan di SettingToko: `saldoAwal.tanggal`
 * (yyyy-MM-dd, tanggal saldo awal berlaku) dan `saldoAwal.C.<kode customer>` /
 * `saldoAwal.S.<kode supplier>` (nilai saldo).
 */
object SaldoAwalPihak {
    /**
     * The date key and all the balance keys share this prefix. muatSaldo reads every key with it
     * and then drops the date key.
     */
    private const val AWALAN = "saldoAwal."
    /**
     * Example: key "saldoAwal.C.C01" with value " 2500 " is loaded as "C.C01" → 2500.0. A value
     * that does not parse as a number is skipped.
     */
    private const val KODE_TANGGAL = AWALAN + "tanggal"

    /** Tanggal saldo awal, atau "" bila belum diatur. */
    suspend fun muatTanggal(dao: SettingTokoDao): String =
        dao.selectByKode(KODE_TANGGAL)?.nilai?.trim()?.take(10).orEmpty()

    /** Saldo awal semua pihak, dengan kunci [kunciPeta]. */
    suspend fun muatSaldo(dao: SettingTokoDao): Map<String, Double> =
        dao.selectByKodePrefix(AWALAN)
            .filter { it.kode != KODE_TANGGAL }
            .mapNotNull { s -> s.nilai.trim().toDoubleOrNull()?.let { s.kode.removePrefix(AWALAN) to it } }
            .toMap()

    /** Kunci peta saldo awal: jenis pihak ("C" customer, "S" supplier) dan kode pihak. */
    fun kunciPeta(jenis: String, kode: String): String = "$jenis.${kode.trim()}"
}

/** Saldo piutang pelanggan: saldo awal + sisa piutang nota − bayar dan retur yang tidak tertaut nota. */
object SaldoPiutangPelanggan {
    /**
     * Example: 100 + 250 - 50 - 20 = 280. Every null counts as 0, and the result is rounded with
     * bulat2.
     */
    fun saldoPiutangTurunan(saldoAwal: Double?, sisaPiutangNota: Double?, bayarNonNota: Double?, returNonNota: Double?): Double =
        bulat2((saldoAwal ?: 0.0) + (sisaPiutangNota ?: 0.0) - (bayarNonNota ?: 0.0) - (returNonNota ?: 0.0))
}

/** Saldo hutang ke supplier: saldo awal + sisa hutang nota − bayar dan retur yang tidak tertaut nota. */
object SaldoHutangSupplier {
    /**
     * Same formula as for customers, applied to the supplier's payable.
     */
    fun saldoHutangTurunan(saldoAwal: Double?, sisaHutangNota: Double?, bayarNonNota: Double?, returNonNota: Double?): Double =
        bulat2((saldoAwal ?: 0.0) + (sisaHutangNota ?: 0.0) - (bayarNonNota ?: 0.0) - (returNonNota ?: 0.0))
}

/** Buku uang muka (DP) supplier. */
object UangMukaSupplierLedgerHelper {
    /** Sisa DP = jumlah − yang sudah dipakai, tidak pernah negatif. */
    fun hitungSisa(jumlah: Double, sudahDigunakan: Double?): Double = max(0.0, bulat2(jumlah - (sudahDigunakan ?: 0.0)))

    /** DP lunas (habis terpakai) bila sisanya di bawah setengah sen. */
    fun isLunas(sisa: Double): Boolean = sisa < 0.005

    /**
     * Pulihkan DP yang dipakai nota beli [noTrx] saat nota itu dibatalkan. DP hanya mencatat nota
     * terakhir pemakainya, jadi seluruh pemakaiannya dikembalikan dan tautan notanya dilepas.
     */
    suspend fun revertUangMukaForBeliVoid(noTrx: String, dao: UangMukaSupplierDao, currentTs: Long) {
        // Reads every down-payment row and filters in memory. Only rows linked to noTrx that have
        // some use are kept.
        val dipakai = dao.selectAllList().filter { it.noTrx == noTrx && it.sudahDigunakan > 0.0 }
        // Each row's version is set above both the current time and its old version, and isSynced
        // is set to 0.
        dao.upsert(dipakai.map {
            // Example: jumlah 500 with 300 used gives sisaFaktur... no: it gives sisa 500,
            // sudahDigunakan 0 and no linked nota.
            it.copy(
                sudahDigunakan = 0.0,
                sisa = hitungSisa(it.jumlah, 0.0),
                lunas = false,
                noTrx = null,
                rowVersion = max(currentTs, it.rowVersion + 1),
                isSynced = 0,
            )
        })
    }
}
