/*
 * Registers the back-office general journal endpoints and holds the helpers their handlers share.
 * Request bodies are read as text and parsed leniently, with unknown keys ignored. Dates are
 * checked and then completed with the current time. A new journal ID gets the next free per-day
 * sequence number, and input rows become numbered detail entities with debit and credit totals.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.server.RegistryService

fun Route.installBoJurnalUmumRoutes(registryService: RegistryService) {
    route("/api/bo/jurnal-umum") {
        get("/init", BoJurnalUmumRoutesInstallBoJurnalUmumRoutesClosure1x1(registryService))
        get("/riwayat") { handleBoJurnalUmumRiwayat(registryService) }
        get("/detail/{noTrx}") { jurnalUmumDetail(registryService) }
        post("/simpan") { boJurnalUmumSimpan(registryService) }
        post("/hapus") { hapusJurnal(registryService) }
        post("/undelete/{noTrx}") { with(HapusJurnalUmumHandler(registryService)) { this@post() } }
    }
}

// ---------------- Helper ----------------

internal val boJurnalUmumJson = Json { ignoreUnknownKeys = true }

/**
 * The email taken from the call wins, and the trimmed body email is used only when that one is
 * blank, so a null body email gives an empty string.
 */
internal fun emailJurnal(call: RoutingCall, bodyEmail: String?): String =
    emailPbDariCall(call).ifBlank { bodyEmail.orEmpty().trim() }

/** Baca body sebagai teks lalu parse; body kosong atau gagal dibaca/di-parse => null. */
internal suspend fun <T> bodyJurnal(call: RoutingCall, parser: (String) -> T): T? = try {
    val teks = call.receiveText()
    if (teks.isBlank()) null else parser(teks)
} catch (_: Exception) {
    null
}

internal fun juTanggal10(tanggal: String?): String? {
    // Only the first 10 characters count, so "2025-05-29 10:00:00" is checked as "2025-05-29".
    val t = tanggal?.trim().orEmpty().take(10)
    if (t.length != 10) return null
    // LocalDate.parse rejects impossible dates such as "2025-02-30", which return null.
    return try {
        LocalDate.parse(t); t
    } catch (_: Exception) {
        null
    }
}

/** Lengkapi tanggal "YYYY-MM-DD" jadi "YYYY-MM-DD HH:mm:ss" (jam sekarang). */
internal fun juLengkapiTanggal(picked: String?): String {
    // A missing or invalid date falls back to today's date rather than failing.
    val d = juTanggal10(picked) ?: return juSekarang()
    return "$d ${LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))}"
}

private fun juSekarang(): String =
    "${LocalDate.now()} ${LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))}"

/**
 * ID jurnal: JUMYYMMDD-NN (NN 2 digit, naikan bila sudah ada yang memakai NN tsb).
 */
internal suspend fun juIdBerikutnya(db: KeikoDatabase, tanggal10: String): String {
    // The input must be a valid YYYY-MM-DD string, as juTanggal10 returns; other input can make
    // the part indexing throw.
    val parts = tanggal10.split("-")
    val tgl = parts[0].takeLast(2) + parts[1] + parts[2]   // YY + MM + DD => 250529
    val prefix = "JUM$tgl"
    val maxId = db.jurnalHeadDao().getMaxNoTrxWithPrefix(prefix)
    var urut = 1
    if (maxId != null && maxId.length > prefix.length) {
        // If the highest ID is "JUM250529-07", the suffix "07" gives sequence 8 and the ID
        // "JUM250529-08". A non-numeric suffix restarts at 1.
        val suffix = maxId.substring(prefix.length).removePrefix("-")
        urut = (suffix.toIntOrNull() ?: 0) + 1
    }
    var id = "$prefix-${urut.toString().padStart(2, '0')}"
    // aman terhadap bentrok (unik) - safety
    while (db.jurnalHeadDao().selectHeadByNoTrx(id) != null) {
        urut += 1
        // From 100 on, padStart no longer pads, so the suffix grows to three digits.
        id = "$prefix-${urut.toString().padStart(2, '0')}"
    }
    return id
}

/** Bangun list detail dengan noUrut 1-based + detailId. */
internal fun juBangunDetails(
    headId: String,
    rows: List<BoJurnalUmumDetailIn>,
    isSynced: Int,
): List<JurnalDetailEntity> =
    rows.mapIndexed { idx, r ->
        JurnalDetailEntity(
            id = "$headId-${idx + 1}",
            headId = headId,
            idx = idx + 1,
            kodeAkun = r.kodeAkun.trim(),
            namaAkun = r.namaAkun,
            debet = r.debet,
            kredit = r.kredit,
            keterangan = r.keterangan,
            isDeleted = 0,
            isSynced = isSynced,
        )
    }

internal fun juTotalDebet(rows: List<BoJurnalUmumDetailIn>) = rows.sumOf { it.debet }
internal fun juTotalKredit(rows: List<BoJurnalUmumDetailIn>) = rows.sumOf { it.kredit }
