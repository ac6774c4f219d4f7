/*
 * Registers six GET report endpoints under /api/bo/laporan, each served by its own handler object
 * built with the same RegistryService. The helpers below support those handlers: they turn request
 * date strings into UTC millisecond bounds, build a failed BoRepData result from a message, and
 * open a report repository for the tenant database looked up by email.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import java.time.LocalDate
import java.time.ZoneId
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.repository.LocalJurnalRepository
import snr.keikopos.shared.repository.LocalLaporanAkuntansiRepository
import snr.keikopos.shared.repository.SaldoAkunRepository

fun Route.installBoLaporanAkuntansiRoutes(
    registryService: RegistryService
) {
    route("/api/bo/laporan") {

        get("/neraca", BoLaporanAkuntansiRoutesInstallBoLaporanAkuntansiRoutesClosure1x1(registryService))
        get("/neraca-mutasi", BoLaporanAkuntansiRoutesInstallBoLaporanAkuntansiRoutesClosure1x2(registryService))
        get("/laba-rugi", BoLaporanAkuntansiRoutesInstallBoLaporanAkuntansiRoutesClosure1x3(registryService))
        get("/arus-kas", BoLaporanAkuntansiRoutesInstallBoLaporanAkuntansiRoutesClosure1x4(registryService))
        get("/perubahan-modal", BoLaporanAkuntansiRoutesInstallBoLaporanAkuntansiRoutesClosure1x5(registryService))
        get("/laba-rugi-multi-bulan", BoLaporanAkuntansiRoutesInstallBoLaporanAkuntansiRoutesClosure1x6(registryService))
    }
}

// ── Helper ──────────────────────────────────────────────────────────
internal fun gagal(pesan: String) = BoRepData(false, pesan, "", "")
internal fun boGagal(pesan: String) = gagal(pesan)
/**
 * Takes only the first ten characters, so a date-time string is cut to its date, then returns that
 * day's UTC midnight. A null or unparseable value falls back to the current time rather than
 * failing.
 */
internal fun toMs(dateStr: String?): Long = try {
    val safe = dateStr ?: ""
    LocalDate.parse(safe.take(10)).atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli()
} catch (e: Exception) {
    System.currentTimeMillis()
}

/**
 * Returns the last millisecond of the given UTC day: it takes the next day's midnight and
 * subtracts 1. This gives an inclusive end bound, and it uses the same current-time fallback as
 * toMs.
 */
internal fun endMs(dateStr: String?): Long = try {
    val safe = dateStr ?: ""
    LocalDate.parse(safe.take(10)).plusDays(1).atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli() - 1L
} catch (e: Exception) {
    System.currentTimeMillis()
}

/**
 * Returns null when the registry has no database for this email. Otherwise it builds the saldo
 * repository and the report repository over the same tenant database, each with its own journal
 * repository.
 */
internal suspend fun akunRepo(
    registryService: RegistryService, email: String
): LocalLaporanAkuntansiRepository? {
    val db: KeikoDatabase = registryService.getTenantDb(email) ?: return null
    val saldoRepo = SaldoAkunRepository(db, LocalJurnalRepository(db.jurnalHeadDao(), db.jurnalDetailDao()))
    return LocalLaporanAkuntansiRepository(db, saldoRepo, LocalJurnalRepository(db.jurnalHeadDao(), db.jurnalDetailDao()))
}
