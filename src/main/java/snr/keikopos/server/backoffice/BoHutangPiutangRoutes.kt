/*
 * Serves back-office finance routes under /api/bo/keuangan for receivables, payables and supplier
 * down payments, and holds the helpers their handlers share. Date helpers widen a bare date into
 * day-start or day-end bounds for history queries. nomorHpBerikutnya builds the next sequential
 * transaction number from a caller-supplied lookup of the current maximum. A PPh 23 amount is kept
 * as a marker inside the note text, and potongPph23JualHead moves that amount in or out of a sales
 * header's remaining balances. Request bodies are read as text and parsed leniently, so a failure
 * gives null.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.penjualan.lunasDariSisa

/** Batas ukuran halaman riwayat. */
private const val HP_BATAS_PAGE_SIZE = 200

/** Toleransi pembulatan nilai uang. */
private const val HP_EPSILON = 0.005

/** Stempel tanggal-jam lokal saat ini (`yyyy-MM-dd HH:mm:ss`). */
internal fun hpSekarang(): String =
    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

/** Awal-hari untuk batas awal dari parameter tanggal (string). */
internal fun hpMulaiHari(tanggal: String): String? {
    if (tanggal.isBlank()) return null
    // A plain yyyy-MM-dd value is 10 characters long, so it gets a time added. Anything longer is
    // assumed to already carry a time and is passed through unchanged.
    return if (tanggal.length <= 10) "$tanggal 00:00:00" else tanggal
}

/** Akhir-hari untuk batas akhir riwayat. */
internal fun hpAkhirHari(tanggal: String): String? {
    if (tanggal.isBlank()) return null
    return if (tanggal.length <= 10) "$tanggal 23:59:59" else tanggal
}

/**
 * NoTrx berikutnya untuk transaksi hutang/piutang:
 * prefix 2 karakter terminal + yymmdd + 4 digit urut.
 * [ambilMax] memberi NoTrx terbesar yang berawalan prefix tersebut.
 */
internal suspend fun nomorHpBerikutnya(
    ambilMax: suspend (prefix: String) -> String?,
    terminalId: String,
): String {
    val now = LocalDate.now()
    val tgl = String.format(
        "%02d%02d%02d",
        now.year % 100, now.monthValue, now.dayOfMonth,
    )
    // The prefix is always 8 characters. Terminal "7" becomes "70" and terminal "ABC" becomes
    // "AB", followed by the yymmdd digits.
    val prefix = terminalId.take(2).padEnd(2, '0') + tgl
    val max = ambilMax(prefix)
    // If the current maximum ends in "0042", the next number uses 43. A missing maximum, one that
    // is too short, or one with a non-numeric tail restarts the sequence at 1.
    val urut = if (max != null && max.length >= prefix.length + 4) {
        (max.substring(prefix.length).toIntOrNull() ?: 0) + 1
    } else 1
    return prefix + urut.toString().padStart(4, '0')
}

// =====================================================================
//  PPh 23 — disimpan di `keterangan` dgn marka `[PPh23=x]`.
// =====================================================================

private val HP_PPH23_REGEX = Regex("""\[PPh23=([0-9.eE+\-]+)\]""")

internal fun pph23Sisipkan(keterangan: String?, pph23: Double): String {
    val dasar = (keterangan ?: "").trim()
    // Surrounding whitespace is trimmed first, so "  Bayar " with 1500.0 gives "Bayar
    // [PPh23=1500.0]". Large values print in E notation, which is why the regex accepts e, E, +
    // and -.
    return (if (dasar.isEmpty()) "" else "$dasar ") + "[PPh23=$pph23]"
}

internal fun pph23Ekstrak(keterangan: String?): Double {
    // When the note has several markers, the last one wins. A note with no marker or an unparsable
    // number yields 0.
    val m = HP_PPH23_REGEX.findAll(keterangan ?: "").lastOrNull() ?: return 0.0
    return m.groupValues[1].toDoubleOrNull() ?: 0.0
}

/**
 * Potong / kembalikan PPh 23 langsung di jualhead:
 * kurangi → sisa & sisaFaktur berkurang; kembalikan → nilai balik.
 * Status lunas dari sisaFaktur.
 */
internal suspend fun potongPph23JualHead(
    db: KeikoDatabase, email: String, noFaktur: String,
    nilai: Double, kurangi: Boolean,
) {
    // Amounts within rounding tolerance are ignored, and a missing header is also a silent no-op.
    if (nilai <= HP_EPSILON) return
    val jualDao = db.jualDao()
    val head = jualDao.selectHeadByNoTrx(noFaktur) ?: return
    val dir = if (kurangi) -1.0 else 1.0
    // With sisa 100 and nilai 30, deducting gives 70 and restoring gives 130. Both balances are
    // clamped so they never go below zero.
    val sisa = (head.sisa.hp() + dir * nilai).coerceAtLeast(0.0)
    val sisaFaktur = (head.sisaFaktur.hp() + dir * nilai).coerceAtLeast(0.0)
    // rowVersion always increases, even if the clock is behind the stored value. isSynced = 0
    // flags the row for sync again.
    jualDao.upsertHead(
        head.copy(
            sisa = sisa,
            sisaFaktur = sisaFaktur,
            lunas = lunasDariSisa(sisaFaktur),
            rowVersion = maxOf(System.currentTimeMillis(), head.rowVersion + 1),
            isSynced = 0,
        ),
    )
}

/** Email acuan request: dari call; bila kosong, dari body. */
internal fun emailHp(call: RoutingCall, bodyEmail: String?): String =
    emailPbDariCall(call).ifBlank { (bodyEmail ?: "").trim() }

internal suspend fun <T> bodyHp(
    call: RoutingCall,
    parser: (String) -> T,
): T? = try {
    val teks = call.receiveText()
    // A blank body gives null, and any exception from reading or parsing also gives null. Callers
    // therefore treat malformed input the same as missing input.
    if (teks.isBlank()) null else parser(teks)
} catch (e: Exception) {
    null
}

internal fun Double?.hp(): Double = this ?: 0.0
/**
 * The extension and the plain function would otherwise share the same JVM signature. The explicit
 * JvmName keeps them from clashing.
 */
@JvmName("hpNullable")
internal fun hp(v: Double?): Double = v ?: 0.0

/**
 * Unknown fields sent by clients are skipped instead of failing the decode.
 */
internal val boHpJson = Json { ignoreUnknownKeys = true }

/**
 * Piutang, Hutang, & DP Supplier (BO): CRUD transaksi langsung + riwayat + faktur.
 */
internal fun Route.installBoHutangPiutangRoutes(registryService: RegistryService) {
    route("/api/bo/keuangan") {
        route("/piutang") {
            get("/init") { BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x1x1(registryService)(this) }
            get("/faktur") { BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x1x2(registryService)(this) }
            get("/riwayat") { BoHpRiwayatHandler(registryService)(this) }
            post("/simpan") { BoHpSimpanPostHandler(registryService).handle(this) }
            post("/hapus") { BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x1x5(registryService)(this) }
            post("/undelete/{id}") { BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x1x6(registryService)(this) }
        }
        route("/hutang") {
            get("/init") { BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x2x1(registryService)(this) }
            get("/faktur") { BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x2x2(registryService)(this) }
            // Payables history is registered by this helper rather than by an inline get block.
            registerHutangRiwayatBo(registryService)
            post("/simpan") { boHpSimpan(registryService) }
            post("/hapus") { BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x2x5(registryService)(this) }
            post("/undelete/{id}") { BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x2x6(registryService)(this) }
        }
        // Down payments have no faktur endpoint, unlike the other two groups.
        route("/dp-supplier") {
            get("/init") { BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x3x1(registryService)(this) }
            get("/riwayat") { respondBoHpDpList(registryService) }
            post("/simpan") { handleBoHpDpSimpan(registryService, this) }
            post("/hapus") { BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x3x4(registryService)(this) }
            post("/undelete/{id}") { BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x3x5(registryService)(this) }
        }
    }
}
