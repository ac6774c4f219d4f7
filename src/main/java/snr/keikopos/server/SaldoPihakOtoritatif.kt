/*
 * Recomputes a party's outstanding balance from its own row, its notes and its payments, and
 * writes the result back only when it has drifted. The first writer connection reads all three
 * sources. Each note's starting amount then comes from SisaAwalStore, which is fed the note's
 * remaining amount plus the payments linked to it. A second writer connection runs only if the
 * saldo, kurangBayar or bayar totals differ from the stored ones. The customer and supplier
 * wrappers supply only the table and column names.
 */
package snr.keikopos.server

import androidx.room.useWriterConnection
import kotlin.math.abs
import kotlin.math.max
import snr.keikopos.db.KeikoDatabase

/**
 * Amounts closer than this are treated as equal, or as zero.
 */
private const val EPSILON_SALDO = 0.005

suspend fun saldoOtoritatifPihak(
    db: KeikoDatabase,
    store: SisaAwalStore,
    email: String,
    tabelPihak: String,
    tabelNota: String,
    kolomPihak: String,
    tabelBayar: String,
    kolomFaktur: String,
    kodePihak: String?
): Double? {
    val kode = kodePihak?.trim().orEmpty()
    // A null or blank code returns null without touching the database.
    if (kode.isEmpty()) return null

    var id = ""
    var saldoAwal = 0.0
    var saldoLama = 0.0
    var kurangLama = 0.0
    var bayarLama = 0.0
    var versiLama = 0L
    val nota = mutableListOf<NotaPihak>()
    val tertaut = mutableMapOf<String, Double>()
    var bayar = 0.0
    db.useWriterConnection { tx ->
        tx.usePrepared(
            "SELECT id, COALESCE(saldoAwal, 0), COALESCE(saldo, 0), COALESCE(kurangBayar, 0), COALESCE(bayar, 0), COALESCE(rowVersion, 0) FROM $tabelPihak WHERE kode = ? AND COALESCE(isDeleted, 0) = 0"
        ) { st ->
            st.bindText(1, kode)
            if (st.step()) {
                id = st.getText(0)
                saldoAwal = st.getDouble(1)
                saldoLama = st.getDouble(2)
                kurangLama = st.getDouble(3)
                bayarLama = st.getDouble(4)
                versiLama = st.getLong(5)
            }
        }
        // With no live party row, the note and payment reads are skipped.
        if (id.isEmpty()) return@useWriterConnection

        tx.usePrepared(
            "SELECT noTrx, COALESCE(sisa, sisaFaktur, 0), COALESCE(isDeleted, 0) FROM $tabelNota WHERE $kolomPihak = ?"
        ) { st ->
            st.bindText(1, kode)
            // Deleted notes are read as well, because they still count toward kurangBayar below.
            while (st.step()) nota += NotaPihak(st.getText(0), st.getDouble(1), st.getInt(2) != 0)
        }

        tx.usePrepared(
            "SELECT COALESCE($kolomFaktur, ''), COALESCE(SUM(bayar), 0) FROM $tabelBayar WHERE $kolomPihak = ? AND COALESCE(isDeleted, 0) = 0 GROUP BY 1"
        ) { st ->
            st.bindText(1, kode)
            // Payments with an empty invoice key go into the total but are linked to no note. For
            // example, rows ('',50) and ('A1',30) give bayar 80 and tertaut {A1:30}.
            while (st.step()) {
                val nilai = st.getDouble(1)
                bayar += nilai
                val faktur = st.getText(0)
                if (faktur.isNotEmpty()) tertaut[faktur] = nilai
            }
        }
    }
    if (id.isEmpty()) return null

    // A live, settled note whose stored starting amount is positive but which has no linked
    // payment cannot be reconciled, so the function returns null.
    val adaBaselineTanpaBukti = nota.any { n ->
        !n.terhapus && n.sisa <= EPSILON_SALDO &&
            store.tangkapPertama(email, n.noTrx, n.sisa + (tertaut[n.noTrx] ?: 0.0)) > EPSILON_SALDO &&
            (tertaut[n.noTrx] ?: 0.0) <= EPSILON_SALDO
    }
    if (
        // Belum ada bayar tercatat padahal kurang bayar lama tidak nol.
        (bayar == 0.0 && kurangLama != 0.0) ||
        // Ada nota lunas dengan sisa awal tetapi tanpa bayar yang tertaut.
        adaBaselineTanpaBukti
    ) return null

    var kurangBayar = 0.0
    for (n in nota) {
        // The value passed is the remaining amount plus the linked payments. For example,
        // remaining 20 and linked 30 pass 50.
        val sisaAwal = store.tangkapPertama(email, n.noTrx, n.sisa + (tertaut[n.noTrx] ?: 0.0))
        // A deleted note adds only the part already paid, which is its starting amount minus its
        // remaining amount.
        kurangBayar += if (n.terhapus) sisaAwal - n.sisa else sisaAwal
    }
    // For example, saldoAwal 100, kurangBayar 50 and bayar 80 give 70.
    val saldo = saldoAwal + kurangBayar - bayar
    if (
        abs(saldo - saldoLama) < EPSILON_SALDO &&
        abs(kurangBayar - kurangLama) < EPSILON_SALDO &&
        abs(bayar - bayarLama) < EPSILON_SALDO
    ) return saldoLama

    db.useWriterConnection { tx ->
        tx.usePrepared(
            "UPDATE $tabelPihak SET saldo = ?, kurangBayar = ?, bayar = ?, rowVersion = ?, isSynced = ? WHERE id = ?"
        ) { st ->
            st.bindDouble(1, saldo)
            st.bindDouble(2, kurangBayar)
            st.bindDouble(3, bayar)
            // The version always increases, even if the clock is behind the stored version.
            st.bindLong(4, max(System.currentTimeMillis(), versiLama + 1))
            st.bindLong(5, RegistryService.isSyncedMasukHost(email).toLong())
            st.bindText(6, id)
            st.step()
        }
    }
    return saldo
}

suspend fun saldoOtoritatifCustomer(
    db: KeikoDatabase,
    store: SisaAwalStore,
    email: String,
    kodeCustomer: String?
): Double? = saldoOtoritatifPihak(
    db,
    store,
    email,
    tabelPihak = "Customer",
    tabelNota = "JualHead",
    kolomPihak = "customer",
    tabelBayar = "Piutang",
    kolomFaktur = "jualId",
    kodePihak = kodeCustomer
)

suspend fun saldoOtoritatifSupplier(
    db: KeikoDatabase,
    store: SisaAwalStore,
    email: String,
    kodeSupplier: String?
): Double? = saldoOtoritatifPihak(
    db,
    store,
    email,
    tabelPihak = "Supplier",
    tabelNota = "BeliHead",
    kolomPihak = "supplier",
    tabelBayar = "Hutang",
    kolomFaktur = "beliId",
    kodePihak = kodeSupplier
)
