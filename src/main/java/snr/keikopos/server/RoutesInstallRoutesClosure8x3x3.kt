/*
 * Serves a tenant's oversell log. The tenant database is looked up from the email path parameter.
 * Rows are read from a start point, with a capped row count, and copied field by field into DTOs
 * for the response.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.bacaOversell
import snr.keikopos.models.OversellModel
import snr.keikopos.models.OversellResponse

/**
 * Balikin daftar log oversell untuk tenant tertentu,
 * mulai dari `sejak` (default 0) dan maksimal `batas` baris (1..2000, default 500).
 */
internal class RoutesInstallRoutesClosure8x3x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) = with(context) {
        val emailTenant = call.parameters["email"] ?: run {
            // A missing email ends the handler with 400 before the registry is consulted.
            call.response.status(HttpStatusCode.BadRequest); call.respond(mapOf("error" to "Missing email")); return
        }
        val dbTenant = registryService.getTenantDb(emailTenant) ?: run {
            call.response.status(HttpStatusCode.NotFound); call.respond(mapOf("error" to "Tenant not found")); return
        }

        // A missing or non-numeric sejak is read as 0.
        val sejak = call.request.queryParameters["sejak"]?.toLongOrNull() ?: 0L
        // Out-of-range values are clamped rather than rejected, so batas=5000 becomes 2000 and
        // batas=0 becomes 1. A non-numeric value falls back to 500.
        val batas = call.request.queryParameters["batas"]?.toIntOrNull()?.coerceIn(1, 2000) ?: 500

        val baris = bacaOversell(dbTenant, sejak, batas)

        // Map ke OversellModel DTO
        val list = baris.map { o ->
            OversellModel(
                kode  = o.kode,
                lokasi = o.lokasi,
                noTrx = o.noTrx,
                stok  = o.stok,
                waktu = o.waktu
            )
        }

        call.respond(OversellResponse(list))
    }
}
