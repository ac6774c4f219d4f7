/*
 * Keeps customer and supplier balances consistent when master rows arrive from devices and when
 * ledgers change. Incoming master rows are merged with the stored row, so the balance columns
 * owned by the server ledger survive. Users keep their stored password when a submission leaves it
 * blank, and stale corrections are split off by rowVersion before saving. RekonsiliasiSaldoPihak
 * recomputes a party's balance from note remainders and from non-note payments and returns, and
 * writes only on a real change.
 */
package snr.keikopos.db.dao

import androidx.room.useReaderConnection
import kotlin.math.abs
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.models.BarisDitolak
import snr.keikopos.shared.saldo.SaldoHutangSupplier
import snr.keikopos.shared.saldo.SaldoPiutangPelanggan

/**
 * Pelanggan kiriman perangkat digabung dengan baris tersimpan [lama]: data master dari [baru],
 * kurangBayar dan bayar (milik ledger server) dari [lama], saldo lama digeser sebesar selisih
 * saldoAwal, point lama sebesar selisih pointAwal. Tanpa [lama], [baru] apa adanya.
 */
fun gabungSaldoCustomer(lama: CustomerEntity?, baru: CustomerEntity): CustomerEntity {
    if (lama == null) return baru
    // A null incoming saldoAwal keeps the stored one, which makes the saldo shift below zero.
    val saldoAwal = baru.saldoAwal ?: lama.saldoAwal
    val pointAwal = baru.pointAwal ?: lama.pointAwal
    return baru.copy(
        saldoAwal = saldoAwal,
        kurangBayar = lama.kurangBayar,
        bayar = lama.bayar,
        saldo = (lama.saldo ?: 0.0) + ((saldoAwal ?: 0.0) - (lama.saldoAwal ?: 0.0)),
        pointAwal = pointAwal,
        point = lama.point?.let { it + ((pointAwal ?: 0.0) - (lama.pointAwal ?: 0.0)) } ?: baru.point,
    )
}

/**
 * Supplier kiriman perangkat digabung dengan baris tersimpan [lama]: data master dari [baru],
 * kurangBayar dan bayar dari [lama], saldo lama digeser sebesar selisih saldoAwal.
 * Tanpa [lama], [baru] apa adanya.
 */
fun gabungSaldoSupplier(lama: SupplierEntity?, baru: SupplierEntity): SupplierEntity {
    if (lama == null) return baru
    val saldoAwal = baru.saldoAwal ?: lama.saldoAwal
    return baru.copy(
        saldoAwal = saldoAwal,
        kurangBayar = lama.kurangBayar,
        bayar = lama.bayar,
        saldo = (lama.saldo ?: 0.0) + ((saldoAwal ?: 0.0) - (lama.saldoAwal ?: 0.0)),
    )
}

/**
 * Simpan supplier hasil sinkron; tiap baris digabung dulu dengan baris tersimpannya
 * ([gabungSaldoSupplier]) sehingga saldo ledger tidak tertimpa.
 */
suspend fun syncSuppliersWithTriggers(suppliers: List<SupplierEntity>, supplierDao: SupplierDao) {
    // The stored row is looked up by id, so a supplier new to this database is saved exactly as
    // sent.
    for (s in suppliers) supplierDao.upsert(gabungSaldoSupplier(supplierDao.selectById(s.id), s))
}

/** Simpan user hasil sinkron; password kosong mempertahankan password tersimpan. */
suspend fun syncUsersWithTriggers(users: List<UserEntity>, userDao: UserDao) {
    for (u in users) {
        // The stored row is read only when the incoming password is blank; a non-blank password
        // replaces the stored one.
        val lama = if (u.password.isBlank()) userDao.selectById(u.id) else null
        userDao.upsert(if (lama != null) u.copy(password = lama.password) else u)
    }
}

/**
 * Pisahkan koreksi pihak yang basi: baris yang id-nya sudah ada ([koreksiPihak]) dengan rowVersion
 * di bawah baris tersimpan di [tableName] ditolak `VERSI_LEBIH_TUA`. Hasil: (baris segar, tolakan).
 */
suspend fun <T> pisahkanBasiKoreksiPihak(
    db: KeikoDatabase,
    tableName: String,
    entities: List<T>,
    getId: (T) -> String,
    getRowVersion: (T) -> Long,
    koreksiPihak: suspend (String) -> Boolean,
): Pair<List<T>, List<BarisDitolak>> {
    val segar = mutableListOf<T>()
    val basi = mutableListOf<BarisDitolak>()
    for (e in entities) {
        val id = getId(e)
        // The stored rowVersion is queried only for ids that koreksiPihak reports as true; all
        // other rows are kept without a query.
        val versiTersimpan = if (koreksiPihak(id)) {
            db.useReaderConnection { c ->
                c.usePrepared("SELECT rowVersion FROM $tableName WHERE id = ?") { st ->
                    st.bindText(1, id)
                    if (st.step()) st.getLong(0) else null
                }
            }
        } else null
        // Only strictly older rows are rejected: incoming 4 against stored 5 is rejected, while
        // equal or newer versions, or rows with no stored version, are kept.
        if (versiTersimpan != null && getRowVersion(e) < versiTersimpan) {
            basi += BarisDitolak(id, "VERSI_LEBIH_TUA", null)
        } else {
            segar += e
        }
    }
    return segar to basi
}

/** Samakan saldo pihak dengan ledger nota dan pembayarannya; baris hanya ditulis bila saldonya berubah. */
object RekonsiliasiSaldoPihak {
    /** Saldo piutang pelanggan [kode] = saldo awal + sisa nota − bayar dan retur tanpa nota. */
    suspend fun pelanggan(customerDao: CustomerDao, jualDao: JualDao, kode: String) {
        // The code is trimmed and blank codes are ignored; deleted or unknown parties are left
        // untouched.
        val k = kode.trim()
        if (k.isEmpty()) return
        val c = customerDao.selectByKode(k)?.takeIf { it.isDeleted == 0 } ?: return
        val saldo = SaldoPiutangPelanggan.saldoPiutangTurunan(
            c.saldoAwal,
            jualDao.sumSisaPiutangByCustomer(k),
            jualDao.sumBayarNonNotaByCustomer(k),
            jualDao.sumReturNonNotaByCustomer(k),
        )
        // Differences below EPSILON_SALDO count as unchanged, so rounding noise causes neither a
        // write nor a rowVersion bump.
        if (abs(saldo - (c.saldo ?: 0.0)) < EPSILON_SALDO) return
        customerDao.upsert(c.copy(saldo = saldo, rowVersion = versiBerikut(c.rowVersion)))
    }

    /** Saldo hutang supplier [kode] = saldo awal + sisa nota − bayar dan retur tanpa nota. */
    suspend fun supplier(supplierDao: SupplierDao, beliDao: BeliDao, kode: String) {
        val k = kode.trim()
        if (k.isEmpty()) return
        val s = supplierDao.selectByKode(k)?.takeIf { it.isDeleted == 0 } ?: return
        val saldo = SaldoHutangSupplier.saldoHutangTurunan(
            s.saldoAwal,
            beliDao.sumSisaHutangBySupplier(k),
            beliDao.sumBayarNonNotaBySupplier(k),
            beliDao.sumReturNonNotaBySupplier(k),
        )
        // The same tolerance applies as for customers: a recomputed saldo within EPSILON_SALDO of
        // the stored one leaves the supplier row unwritten.
        if (abs(saldo - (s.saldo ?: 0.0)) < EPSILON_SALDO) return
        supplierDao.upsert(s.copy(saldo = saldo, rowVersion = versiBerikut(s.rowVersion)))
    }

    private const val EPSILON_SALDO = 0.005
}
