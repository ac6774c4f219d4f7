package snr.keikopos.server

import androidx.room.immediateTransaction
import androidx.room.useWriterConnection
import java.util.concurrent.atomic.AtomicReference
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.maintenance.catatOversell
import snr.keikopos.db.maintenance.versiBlok
import snr.keikopos.models.JualTransactionDto
import snr.keikopos.models.JurnalTransactionDto
import snr.keikopos.models.ReturBeliTransactionDto
import snr.keikopos.models.ReturJualTransactionDto
import snr.keikopos.models.toEntity
import snr.keikopos.shared.repository.bolehTerapkanJurnal

/**
 * Penerapan push transaksi dari klien.
 *
 * Blok nomor versi diambil dengan `versiBlok` DI LUAR transaksi Room
 * (1 header + 2 per detail + 16 cadangan); isi transaksi menurunkan
 * versinya dari alas itu.
 */

/**
 * Push stok dari klien ditolak bila host mencatat `isSynced` masuk = 0
 * untuk email ini.
 */
fun tolakPushStockDariKlien(email: String): Boolean =
    RegistryService.isSyncedMasukHost(email) == 0

suspend fun terapkanJurnal(
    db: KeikoDatabase,
    dto: JurnalTransactionDto,
    isSynced: Int,
): Boolean {
    val head = dto.head.toEntity()
    val jurnalHeadDao = db.jurnalHeadDao()
    val existingHead = jurnalHeadDao.selectHeadById(head.id)

    // When the incoming version is rejected against the stored one, nothing is written and false
    // is returned.
    if (!bolehTerapkanJurnal(
            incomingRowVersion = head.rowVersion,
            existingRowVersion = existingHead?.rowVersion,
        )
    ) return false

    val now = System.currentTimeMillis()
    // bila push membawa versi, versi yang dipakai tak pernah lebih kecil dari versi itu
    val entitasHead = head.copy(
        rowVersion = if (head.rowVersion > 0L) maxOf(now, head.rowVersion) else now,
        isSynced = isSynced,
    )
    jurnalHeadDao.upsertHead(entitasHead)

    // Every detail row takes the head's final rowVersion and sync flag, replacing whatever values
    // the push carried.
    db.jurnalDetailDao().upsertDetails(
        dto.details.map { it.toEntity().copy(rowVersion = entitasHead.rowVersion, isSynced = isSynced) }
    )
    return true
}

/**
 * Penerapan push transaksi jual dalam satu transaksi tulis. Stok negatif yang
 * terdeteksi di dalam transaksi dicatat sebagai oversell sesudahnya, lalu
 * saldo customer yang tersentuh dihitung ulang secara otoritatif.
 */
suspend fun terapkanPushJual(
    db: KeikoDatabase,
    dto: JualTransactionDto,
    isSyncedMasuk: Int,
    sisaAwalStore: SisaAwalStore,
    email: String,
) {
    // stok negatif terdeteksi: (kode item, lokasi, stok minus)
    val oversellTerdeteksi = mutableListOf<Triple<String, String, Double>>()
    val kepalaUntukOversell = AtomicReference<String?>(null)
    // Stays 0 unless the transaction body sets it; the oversell record below falls back to 0 if it
    // is null.
    val waktuOversell = AtomicReference<Long?>(0L)
    val customerTersentuh = AtomicReference<String?>(null)
    val versiDasar = versiBlok(
        db,
        1 + dto.details.size * 2 + 16,
    )
    // The version block is taken before this write transaction opens, so the transaction body only
    // derives numbers from versiDasar and never allocates versions itself.
    db.useWriterConnection { tx ->
        tx.immediateTransaction(
            PushTransaksiTerapkanPushJualClosure2x1(
                dto, versiDasar, isSyncedMasuk, db, sisaAwalStore, email,
                customerTersentuh, oversellTerdeteksi, kepalaUntukOversell, waktuOversell,
            )
        )
    }

    // catat oversell SESUDAH transaksi
    val noTrx = kepalaUntukOversell.get()
    // Oversell rows are written only after the transaction has committed, and only when the
    // transaction body recorded a transaction number that is not blank.
    if (oversellTerdeteksi.isNotEmpty() && !noTrx.isNullOrBlank()) {
        for ((kode, lokasi, stokMinus) in oversellTerdeteksi) {
            catatOversell(db, kode, lokasi, noTrx, stokMinus, waktuOversell.get() ?: 0L)
        }
    }

    // Runs even when no customer was touched, in which case null is passed through.
    saldoOtoritatifCustomer(db, sisaAwalStore, email, customerTersentuh.get())
}

suspend fun terapkanPushReturJual(
    db: KeikoDatabase,
    dto: ReturJualTransactionDto,
    isSyncedMasuk: Int,
) {
    // Uses the same 1 + 2 per detail + 16 sizing as the sale push.
    val versiDasar = versiBlok(
        db,
        1 + dto.details.size * 2 + 16,
    )
    db.useWriterConnection { tx ->
        tx.immediateTransaction(
            PushTransaksiTerapkanPushReturJualClosure2x1(dto, versiDasar, isSyncedMasuk, db)
        )
    }
}

suspend fun terapkanPushReturBeli(
    db: KeikoDatabase,
    dto: ReturBeliTransactionDto,
    isSyncedMasuk: Int,
) {
    val versiDasar = versiBlok(
        db,
        1 + dto.details.size * 2 + 16,
    )
    db.useWriterConnection { tx ->
        tx.immediateTransaction(
            PushTransaksiTerapkanPushReturBeliClosure2x1(dto, versiDasar, isSyncedMasuk, db)
        )
    }
}
