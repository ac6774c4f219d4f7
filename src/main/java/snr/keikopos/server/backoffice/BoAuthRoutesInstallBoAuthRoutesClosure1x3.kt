/*
 * Registers a back-office browser as a tenant device and returns its terminal ID. The handler
 * checks the request fields, verifies a bearer token against the email and finds the tenant
 * database. It then returns the terminal ID already bound to that browser, or allocates a new one
 * within the tenant tier's device limit and saves it. Each failed check responds with its own HTTP
 * status and stops, so nothing is written until all checks pass.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.BoundedDeviceEntity
import snr.keikopos.server.RegistryService
import snr.keikopos.server.verifyAuthToken
import snr.keikopos.util.TenantTierTable

/**
 * Back Office Web - pendaftaran browser sebagai device.
 *
 * Browser dicatat di tabel bounded_devices dan mendapat Terminal ID.
 *
 * Idempoten: kalau `browserId` sudah terdaftar, mengembalikan TerminalId lama;
 * kalau belum, mengalokasikan TerminalId baru dalam batas tier.
 */
internal class BoAuthRoutesInstallBoAuthRoutesClosure1x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        val call = routingContext.call
        val req = call.receive<BoRegisterBrowserRequest>()
        val email = req.email.trim()
        val browserId = req.browserId.trim()

        // Both values are trimmed first, so whitespace-only input counts as blank and gets 400
        // before any token check.
        if (email.isBlank() || browserId.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, BoRegisterBrowserResponse(
                false, "Email dan browserId wajib diisi"
            ))
            return
        }

        // Akses tenant-scope: wajib membawa Token Master yang cocok dengan email toko ini.
        val token = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
        // Only an exact "Bearer " prefix is stripped; a header without it goes to verifyAuthToken
        // whole, and a missing header yields null and 401.
        if (token.isNullOrBlank() || !verifyAuthToken(token, email)) {
            call.respond(HttpStatusCode.Unauthorized, BoRegisterBrowserResponse(
                false, "Token master tidak valid. Login master ulang."
            ))
            return
        }

        val tenantDb = registryService.getTenantDb(email) ?: run {
            call.respond(HttpStatusCode.NotFound, BoRegisterBrowserResponse(
                false, "Database toko tidak ditemukan"
            ))
            return
        }

        val dao = tenantDb.boundedDeviceDao()

        // Sudah terdaftar? Pakai lagi TerminalId lama.
        val existing = dao.selectByHardwareId(browserId)
        // This lookup runs before the tier check, so a browser that is already registered still
        // gets its old terminal ID when the tenant is at its limit.
        if (existing != null) {
            call.respond(BoRegisterBrowserResponse(
                true,
                "Browser ini sudah terdaftar",
                existing.terminalId,
                browserId
            ))
            return
        }

        // Batas device berdasarkan TIER
        val model = registryService.getByEmail(email)
        val tier = TenantTierTable.forType(model?.type)
        // Only rows with isDeleted == 0 count toward the limit, while the ID allocation below sees
        // every row.
        val aktifCount = dao.selectAll().count { it.isDeleted == 0 }

        // A maxDevices of zero or less disables the limit; for example, maxDevices 3 with 3 active
        // rows gives 409 with "(3/3)".
        if (tier.maxDevices > 0 && aktifCount >= tier.maxDevices) {
            call.respond(HttpStatusCode.Conflict, BoRegisterBrowserResponse(
                false,
                "Batas device tercapai ($aktifCount/${tier.maxDevices}) " +
                        "untuk paket ${tier.name}. Cabut salah satu device atau " +
                        "upgrade paket."
            ))
            return
        }

        // Alokasikan TerminalId baru berdasarkan seluruh terminal yang tercatat.
        val terminalId = pilihTerminalIdBrowser(dao.selectAll().map { it.terminalId })

        // A null or blank deviceName falls back to the default label.
        val deviceName = req.deviceName?.trim()?.takeIf { it.isNotBlank() }
            ?: "Browser Web Back Office"

        // Both keys are built from browserId, so the same browser always maps to the same
        // boundedDeviceId for the upsert.
        dao.upsert(
            BoundedDeviceEntity(
                boundedDeviceId = "BND-WEB-$browserId",
                licenseKey      = "WEB-$browserId",
                terminalId      = terminalId,
                deviceName      = deviceName,
                hardwareUUID    = browserId,
                isActive        = 1,
                boundAt         = System.currentTimeMillis(),
                isDeleted       = 0,
                lastSyncVersion = 1
            )
        )

        // The success response echoes both the new terminal ID and the browserId.
        call.respond(BoRegisterBrowserResponse(
            true,
            "Browser terdaftar dengan Terminal ID $terminalId",
            terminalId,
            browserId
        ))
    }

}
