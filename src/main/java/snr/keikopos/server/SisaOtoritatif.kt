package snr.keikopos.server

import androidx.room.RoomDatabase
import androidx.room.useWriterConnection
import kotlin.math.abs
import kotlin.math.min
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.maintenance.laporSelisihInvarianAman
import snr.keikopos.shared.penjualan.lunasDariSisa
import snr.keikopos.shared.repository.metodePotongNota

/**
 * Tolerance used by every comparison here: a remainder, difference or payment below 0.005 counts
 * as zero, so rounding leftovers such as 0.003 never leave a note unpaid.
 */
private const val EPSILON = 0.005

/**
 * Sisa otoritatif = baseline pertama dikurangi yang sudah dibayar dan dipotong;
 * hasil di bawah EPSILON dianggap 0.
 */
private fun sisaDariBaseline(sisaAwal: Double, sudahBayar: Double, sudahPotong: Double): Double {
    // Example: baseline 100 with 60 paid and 40 cut gives 0; with 99.997 paid the result is 0.003,
    // which is below EPSILON and becomes 0. Negative results also become 0.
    val dihitung = sisaAwal - sudahBayar - sudahPotong
    return if (dihitung < EPSILON) 0.0 else dihitung
}

/** Tangkap baseline pertama (nilai push + sudah dibayar) untuk nota beli. */
fun tangkapSisaAwalBeli(
    store: SisaAwalStore, email: String, noTrx: String, nilaiPush: Double, sudahBayar: Double
): Double = store.tangkapPertama(email, noTrx, nilaiPush + sudahBayar)

/**
 * Same sum as the purchase version: the pushed remainder plus what is already paid becomes the
 * candidate baseline, and the store's returned value is used as the baseline.
 */
fun tangkapSisaAwalJual(
    store: SisaAwalStore, email: String, noTrx: String, nilaiPush: Double, sudahBayar: Double
): Double = store.tangkapPertama(email, noTrx, nilaiPush + sudahBayar)

private fun reanchorJikaAman(
    store: SisaAwalStore,
    email: String,
    noTrx: String,
    nilaiPush: Double,
    sudahBayar: Double,
    sudahPotong: Double,
): Double {
    // The candidate rebuilds the full note value from the pushed remainder plus everything already
    // paid and cut.
    val kandidat = nilaiPush + sudahBayar + sudahPotong
    val lama = store.ambil(email, noTrx)
    // With no stored baseline, the candidate is handed to tangkapPertama and its result is used.
    if (lama == null) return store.tangkapPertama(email, noTrx, kandidat)
    // The baseline is replaced only while no payment exists; once something is paid the stored
    // value stays. Example: stored 100, push 80, paid 0 gives candidate 80, so 80 replaces 100;
    // with 10 paid, 100 is kept.
    if (sudahBayar < EPSILON && abs(kandidat - lama) > EPSILON) {
        // Belum ada pembayaran + push menyatakan sisa baru:
        // koreksi basis anchor.
        store.ganti(email, noTrx, kandidat)
        return kandidat
    }
    return lama
}

internal fun koreksiSisaBeli(
    head: BeliHeadEntity, sudahBayar: Double, store: SisaAwalStore, email: String,
    sudahPotong: Double = 0.0,
): BeliHeadEntity {
    // The pushed remainder prefers sisaFaktur, then sisa, then 0 when both are null.
    val kiriman = (head.sisaFaktur ?: head.sisa ?: 0.0)
    val sisaAwal = reanchorJikaAman(store, email, head.noTrx, kiriman, sudahBayar, sudahPotong)
    val hitung = sisaDariBaseline(sisaAwal, sudahBayar, sudahPotong)
    // Tanpa potong: sisa hitung dibatasi ke angka kiriman; dengan potong: pakai hasil hitung.
    // Hasil tidak pernah negatif.
    val baru = (if (sudahPotong < EPSILON) min(hitung, kiriman) else hitung)
        .coerceAtLeast(0.0)
    val lunasBaru = lunasDariSisa(baru)
    // Exact Double equality is intended: when the stored fields already match, the same head
    // object is returned and no copy is made.
    if (
        baru == (head.sisaFaktur ?: 0.0) &&
        baru == (head.sisa ?: 0.0) &&
        lunasBaru == head.lunas
    ) return head
    // Both remainder fields receive the same value so later reads agree whichever field they take
    // first.
    return head.copy(sisaFaktur = baru, sisa = baru, lunas = lunasBaru)
}

internal fun koreksiSisaJual(
    head: JualHeadEntity, sudahBayar: Double, store: SisaAwalStore, email: String,
    sudahPotong: Double = 0.0,
): JualHeadEntity {
    val kiriman = (head.sisaFaktur ?: head.sisa ?: 0.0)
    val sisaAwal = reanchorJikaAman(store, email, head.noTrx, kiriman, sudahBayar, sudahPotong)
    val hitung = sisaDariBaseline(sisaAwal, sudahBayar, sudahPotong)
    // Same cap rule as the purchase path: without a cut, the result cannot exceed the pushed
    // remainder.
    val baru = (if (sudahPotong < EPSILON) min(hitung, kiriman) else hitung)
        .coerceAtLeast(0.0)
    val lunasBaru = lunasDariSisa(baru)
    if (
        baru == (head.sisaFaktur ?: 0.0) &&
        baru == (head.sisa ?: 0.0) &&
        lunasBaru == head.lunas
    ) return head
    return head.copy(sisaFaktur = baru, sisa = baru, lunas = lunasBaru)
}

// ── Versi DAO (baca dan tulis langsung ke database) ────────

suspend fun sisaOtoritatifBeli(db: KeikoDatabase, store: SisaAwalStore, email: String, noTrx: String) {
    val dao = db.beliDao()
    val head = dao.selectHeadByNoTrx(noTrx) ?: return
    // Payments are summed from the payable ledger for this note number; a missing head above ends
    // the call without writing.
    val sudah = db.hutangDao().sumBayarPerFaktur(noTrx).toDouble()
    val sudahPotong = potongAktifBeli(db, noTrx)
    val nilaiPush = (head.sisaFaktur ?: head.sisa ?: 0.0)
    // Unlike koreksiSisaBeli, this path skips the re-anchor step and the cap to the pushed value,
    // so the stored baseline alone decides the remainder.
    val sisaAwal = store.tangkapPertama(email, noTrx, nilaiPush + sudah + sudahPotong)
    val baru = sisaDariBaseline(sisaAwal, sudah, sudahPotong)
    val lunasBaru = lunasDariSisa(baru)
    if (
        baru == (head.sisaFaktur ?: 0.0) &&
        baru == (head.sisa ?: 0.0) &&
        lunasBaru == head.lunas
    ) return
    // A row is written only on change, stamped with the current time as rowVersion.
    dao.upsertHead(head.copy(
        sisaFaktur = baru,
        sisa = baru,
        lunas = lunasBaru,
        rowVersion = System.currentTimeMillis(),
    ))
}

suspend fun sisaOtoritatifJual(db: KeikoDatabase, store: SisaAwalStore, email: String, noTrx: String) {
    val dao = db.jualDao()
    val head = dao.selectHeadByNoTrx(noTrx) ?: return
    // Payments here come from the receivable ledger, mirroring the purchase path.
    val sudah = db.piutangDao().sumBayarPerFaktur(noTrx).toDouble()
    val sudahPotong = potongAktifJual(db, noTrx)
    val nilaiPush = (head.sisaFaktur ?: head.sisa ?: 0.0)
    val sisaAwal = store.tangkapPertama(email, noTrx, nilaiPush + sudah + sudahPotong)
    val baru = sisaDariBaseline(sisaAwal, sudah, sudahPotong)
    val lunasBaru = lunasDariSisa(baru)
    if (
        baru == (head.sisaFaktur ?: 0.0) &&
        baru == (head.sisa ?: 0.0) &&
        lunasBaru == head.lunas
    ) return
    dao.upsertHead(head.copy(
        sisaFaktur = baru,
        sisa = baru,
        lunas = lunasBaru,
        rowVersion = System.currentTimeMillis(),
    ))
}

/**
 * Table and value column are spliced into the SQL text, so callers pass fixed names; only the note
 * number is bound as a parameter.
 */
private suspend fun totalPotongAktif(
    db: KeikoDatabase,
    tabel: String,
    kolomNilai: String,
    noFaktur: String,
): Double {
    var total = 0.0
    (db as RoomDatabase).useWriterConnection { con ->
        con.usePrepared(
            "SELECT COALESCE(nominalPotong, $kolomNilai, 0), metodeBayar FROM $tabel " +
                "WHERE noFakturPotong = ? AND COALESCE(isDeleted, 0) = 0"
        ) { st ->
            st.bindText(1, noFaktur)
            while (st.step()) {
                // Only rows whose payment method passes metodePotongNota add to the total; other
                // returns for the same note are ignored.
                if (metodePotongNota(st.getText(1))) total += st.getDouble(0)
            }
        }
    }
    return total
}

/** Nilai potong AKTIF (non-soft-deleted) yang benar-benar mengurangi nota jual. */
suspend fun potongAktifJual(db: KeikoDatabase, noFaktur: String): Double =
    totalPotongAktif(db, "ReturJualHead", "nominal", noFaktur)

/** Nilai potong AKTIF (non-soft-deleted) yang benar-benar mengurangi nota beli. */
suspend fun potongAktifBeli(db: KeikoDatabase, noFaktur: String): Double =
    totalPotongAktif(db, "ReturBeliHead", "total", noFaktur)

/** Laporkan kalau sisa kiriman feed menyimpang dari otoritatif server. */
internal suspend fun laporKoreksiSisaPihak(
    db: KeikoDatabase,
    konteks: String,
    kiriman: Double?,
    otoritatif: Double?,
    kodeCustomer: String? = null,
    kodeSupplier: String? = null,
) {
    // Null values are compared as 0, so a null push against an authoritative 0 produces no report.
    val kirim = kiriman ?: 0.0
    val resmi = otoritatif ?: 0.0
    if (kotlin.math.abs(kirim - resmi) < EPSILON) return
    // When both codes are given, the customer wins; the label is only used in the log text.
    val pihak = when {
        kodeCustomer != null -> "customer $kodeCustomer"
        kodeSupplier != null -> "supplier $kodeSupplier"
        else -> "tanpa pihak"
    }
    println(
        "[SisaOtoritatif] $konteks: sisa kiriman $kirim dikoreksi jadi $resmi ($pihak) — " +
            "kalau saldo pihak ikut tidak sepadan, sebabnya dicatat di log diagnostik."
    )
    // After the console line, the same discrepancy is passed on with both party codes for the
    // invariant report.
    laporSelisihInvarianAman(db, "$konteks: sisa kiriman $kirim → otoritatif $resmi", kodeCustomer, kodeSupplier)
}

/** noFaktur distinct dari daftar baris (buang null/kosong). */
internal fun <T> noFakturDari(rows: List<T>, ambil: (T) -> String?): List<String> =
    rows.mapNotNull(ambil).filter { it.isNotBlank() }.distinct()
