/*
 * Mounts the backoffice cash routes under /api/bo/kas, handing each endpoint to a handler object
 * or function built with the shared RegistryService, and provides helpers those handlers share.
 * The helpers cover lenient JSON decoding, a timestamp string, the next transaction number from a
 * max-number lookup, resolving the operator email, and reading a request body without throwing.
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

/**
 * Endpoint backoffice: Biaya Operasional.
 *
 * Prefix `/api/bo/kas/biaya-ops` + `/api/bo/kas/init`.
 */

private const val BIAYA_BATAS_PAGE_SIZE = 200

/**
 * Fields in the body that the target class lacks are skipped instead of failing the decode.
 */
internal val boBiayaOpsJson = Json { ignoreUnknownKeys = true }

internal fun biayaSekarang(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

/** Nomor transaksi berikutnya: 2 karakter terminal + yyMMdd + urutan 4 digit. */
internal suspend fun nomorBiayaBerikutnya(ambilMax: suspend (String) -> String?, terminalId: String): String {
    val tanggal = LocalDate.now()
    val yy = (tanggal.year % 100).toString().padStart(2, '0')
    val mm = tanggal.monthValue.toString().padStart(2, '0')
    val dd = tanggal.dayOfMonth.toString().padStart(2, '0')
    // A one-character terminal id such as "A" is padded to "A0"; longer ids keep only their first
    // two characters.
    val prefix = "${terminalId.take(2).padEnd(2, '0')}$yy$mm$dd"

    val maxTrx = ambilMax(prefix)
    // If the stored max is "A0" + date + "0042", the suffix parses to 42 and the result is 43; a
    // null or too-short max, or a non-numeric suffix, starts again at 1.
    val berikut = if (maxTrx != null && maxTrx.length >= prefix.length + 4) {
        val suffix = maxTrx.substring(prefix.length)
        (suffix.toIntOrNull() ?: 0) + 1
    } else {
        1
    }
    // Numbers below 1000 get zero-padded to four digits, while past 9999 the sequence grows to
    // five.
    return "$prefix${berikut.toString().padStart(4, '0')}"
}

/** Email BO dari call; kalau kosong, pakai email dari body. */
internal fun emailBiaya(call: RoutingCall, bodyEmail: String?): String {
    val pb = emailPbDariCall(call)
    // The email from the call wins, and the trimmed body email is used only when it is blank; a
    // null body email gives "".
    return pb.ifBlank { bodyEmail.orEmpty().trim() }
}

/** Body request diurai dengan [parser]; null kalau kosong atau gagal. */
internal suspend fun <T> bodyBiaya(call: RoutingCall, parser: (String) -> T): T? = try {
    val body = call.receiveText()
    // A blank body returns null without calling the parser, and any read or parse exception also
    // becomes null.
    if (body.isBlank()) null else parser(body)
} catch (_: Exception) {
    null
}

fun Route.installBoBiayaOpsRoutes(registryService: RegistryService) {
    route("/api/bo/kas") {

        get("/init", BoBiayaOpsRoutesInstallBoBiayaOpsRoutesClosure1x1(registryService))

        get("/biaya-ops", BoBiayaOpsListHandler(registryService))

        post("/biaya-ops/save") { handleBoBiayaOpsSimpan(registryService) }

        post("/biaya-ops/hapus", BoBiayaOpsRoutesInstallBoBiayaOpsRoutesClosure1x4(registryService))

        post("/biaya-ops/undelete/{id}", BoBiayaOpsRoutesInstallBoBiayaOpsRoutesClosure1x5(registryService))
    }
}
