/*
 * Mounts the Backoffice void endpoints and holds two small helpers for their handlers: a
 * null-to-zero reader and a wall-clock timestamp text.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import snr.keikopos.server.RegistryService

/** Void dan pemulihan nota jual/beli Backoffice, serta daftar piutang dan hutang yang masih terbuka. */
internal val boVoidJson = Json { ignoreUnknownKeys = true }
internal fun nVoid(v: Double?): Double = v ?: 0.0
/**
 * Uses local server time with no zone or offset, as 19 characters.
 */
internal fun voidSekarang(): String =
    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

/**
 * Each handler object is created once here with the registry service and is reused for every
 * request.
 */
fun Route.installBoVoidRoutes(registryService: RegistryService) {
    route("/api/bo/void") {
        post("/penjualan/{noTrx}", BoVoidRoutesInstallBoVoidRoutesClosure1x1(registryService))
        // "undelete/{noTrx}" spans two path segments, so it never matches the one-segment
        // "/penjualan/{noTrx}" route.
        post("/penjualan/undelete/{noTrx}", BoVoidRoutesInstallBoVoidRoutesClosure1x2(registryService))
        post("/pembelian/{noTrx}", BoVoidRoutesInstallBoVoidRoutesClosure1x3(registryService))
        post("/pembelian/undelete/{noTrx}", BoVoidRoutesInstallBoVoidRoutesClosure1x4(registryService))
        get("/piutang", BoVoidRoutesInstallBoVoidRoutesClosure1x5(registryService))
        get("/hutang", BoVoidRoutesInstallBoVoidRoutesClosure1x6(registryService))
    }
}
