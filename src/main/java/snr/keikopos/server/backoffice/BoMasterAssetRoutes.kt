/*
 * Registers back-office HTTP routes for per-item master data (multi-price, variant and unit) under
 * /api/bo/master/barang, and for jenis records under /api/bo/master. Only the multi-price GET
 * handler is written inline here. It resolves the store's tenant database from the email query
 * parameter, then reads rows from that database. Every other handler is an object built with the
 * same registryService, so each one does its own tenant lookup.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import snr.keikopos.server.RegistryService

// ═══════════════════════════════════════════════════════════════════════════════
// MASTER DATA MULTI-PRICE, VARIAN, UNIT
// ═══════════════════════════════════════════════════════════════════════════════

fun Route.installBoMasterAssetRoutes(registryService: RegistryService) {
    // Looks up the tenant database for the (trimmed) store e-mail
    suspend fun tenant(email: String) =
        registryService.getTenantDb(email.trim())

    // ── Multi-Price ───────────────────────────────────────────────────────────

    route("/api/bo/master/barang") {

        get("/multiprice/{kode}") {
            // A missing parameter becomes an empty string instead of an error, so the request
            // always reaches the tenant lookup and the 404 branch decides.
            val email = call.request.queryParameters["email"]?.trim() ?: ""
            val kode = call.parameters["kode"]?.trim() ?: ""
            val db = tenant(email) ?: run {
                // return@get ends only this handler after the 404 has been sent, so no database
                // call runs without a tenant.
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan")); return@get
            }
            // Rows flagged as deleted are included, and isDeleted is copied into each item so the
            // caller can tell them apart.
            val items = db.barangMultiPriceDao().selectByKodeIncludeDeleted(kode)
                .map { BoBarangMultiPriceItem(it.id, it.kode, it.satuan, it.qty, it.harga, it.hargaGab, it.barcode, it.isDeleted) }
            call.respond(items)
        }

        // Paths are relative to the enclosing route, so this one resolves to
        // /api/bo/master/barang/multiprice/save.
        post("/multiprice/save", BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure1x2(registryService))

        post("/multiprice/hapus", BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure1x3(registryService))

        // ── Varian ────────────────────────────────────────────────────────────

        get("/varian/{kode}", BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure1x4(registryService))

        post("/varian/save", BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure1x5(registryService))

        post("/varian/hapus", BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure1x6(registryService))

        // ── Unit / Satuan ─────────────────────────────────────────────────────

        get("/unit/{kode}", BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure1x7(registryService))

        post("/unit/save", BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure1x8(registryService))

        post("/unit/hapus", BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure1x9(registryService))

        get("/unit/cetak", BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure1x10(registryService))
    }

    // ── Master Jenis ──────────────────────────────────────────────────────────

    route("/api/bo/master") {
        get("/jenis", BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure2x1(registryService))

        // This block sits outside the barang prefix, so the full path is
        // /api/bo/master/jenis/save.
        post("/jenis/save", BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure2x2(registryService))

        post("/jenis/hapus", BoMasterAssetRoutesInstallBoMasterAssetRoutesClosure2x3(registryService))
    }
}
