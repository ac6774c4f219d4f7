/*
 * Registers the back-office HTTP API under /api/bo for stock opname, sales returns and purchase
 * returns, plus small shared helpers. Every handler object is built with the same registryService
 * passed in. Opname records are addressed by id, and returns by transaction number.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.server.RegistryService

private const val BATAS_PAGE_SIZE = 200

fun Route.installBoOpnameReturRoutes(registryService: RegistryService) {
    route("/api/bo") {
        route("/opname") {
            get(BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x1x1(registryService))
            get("/{id}", BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x1x2(registryService))
            post("/save", BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x1x3(registryService))
            post("/hapus", BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x1x4(registryService))
            // Deleted opname records are restored through this POST, keyed by the same id as the
            // detail GET.
            post("/undelete/{id}", BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x1x5(registryService))
        }

        // Unlike opname, neither return group has a /save route, so returns can only be listed,
        // shown, deleted or restored.
        route("/retur-jual") {
            get(BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x2x1(registryService))
            get("/{noTrx}", BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x2x2(registryService))
            post("/hapus", BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x2x3(registryService))
            post("/undelete/{noTrx}", BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x2x4(registryService))
        }

        route("/retur-beli") {
            get(BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x3x1(registryService))
            get("/{noTrx}", BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x3x2(registryService))
            post("/hapus", BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x3x3(registryService))
            post("/undelete/{noTrx}", BoOpnameReturRoutesInstallBoOpnameReturRoutesClosure1x3x4(registryService))
        }
    }
}

/**
 * A missing value and a real zero both come back as 0.0.
 */
internal fun Double?.toDoubleOrZero(): Double = this ?: 0.0

/**
 * Uses the system default time zone and a 24-hour clock, dropping fractions of a second.
 */
internal fun sekarangText(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

// Lokasi kosong memakai default "TK".
internal fun lokasiStok(lokasi: String?): String {
    // Trimming first means "  GD " yields "GD", while null, "" or only spaces fall back to "TK".
    val cleaned = lokasi?.trim()
    return if (cleaned.isNullOrBlank()) "TK" else cleaned
}
