/*
 * Lists devices per tenant for an admin route, returning each tenant's tier, active count and
 * device limit. With an email query parameter only that tenant is read; otherwise every tenant
 * from the registry is included. Each tenant database is opened through the registry service, its
 * bounded devices are mapped to response items, and all results go back in one OK response.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

/**
 * Daftar device per tenant beserta jumlah aktif dan jatah tier.
 */
class RoutesInstallRoutesClosure3x10(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) = with(routingContext) {
        // An absent or whitespace-only email parameter becomes empty and selects the all-tenants
        // mode.
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val daftarEmail = if (email.isNotEmpty()) {
            listOf(email)
        } else {
            registryService.getAllTenants().map { it.email }
        }

        val hasil = mutableListOf<AdminDeviceTenant>()
        for (e in daftarEmail) {
            // The host tenant, matched case-insensitively, is opened without checking that its
            // database file exists; other tenants need an existing file.
            val db = if (RegistryService.hostTenantEmail?.equals(e, ignoreCase = true) == true) {
                registryService.getTenantDb(e)
            } else {
                registryService.tenantDbFile(e)?.takeIf { it.exists() }?.let {
                    registryService.getTenantDb(e)
                }
            } ?: if (email.isNotEmpty()) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(mapOf("error" to "Database tenant $e belum tersedia"))
                // A missing database answers 404 only in single-email mode; in all-tenants mode
                // that tenant is skipped.
                return
            } else {
                continue
            }

            val master = registryService.getByEmail(e)
            // A tenant with no registry record falls back to the "Small" tier for its device
            // limit.
            val tier = master?.type ?: "Small"
            val maxDevices = getMaxDevices(tier)
            val devices = db.boundedDeviceDao().selectAll().map {
                AdminDeviceItem(
                    deviceId = it.deviceId,
                    terminalId = it.terminalId,
                    hardwareId = it.hardwareId ?: "",
                    deviceName = it.deviceName ?: "",
                    isAuthorized = it.isAuthorized == 1,
                    status = if (it.isAuthorized == 1) "Aktif" else "Belum diotorisasi",
                )
            }
            // The active count comes from a separate DAO query, not from the isAuthorized flags in
            // the listed devices.
            val active = db.boundedDeviceDao().countActive()
            hasil.add(
                AdminDeviceTenant(
                    email = e,
                    tier = tier,
                    activeCount = active,
                    maxDevices = maxDevices,
                    devices = devices,
                )
            )
        }

        call.response.status(HttpStatusCode.OK)
        call.respond(AdminDeviceListResponse(tenants = hasil))
    }
}
