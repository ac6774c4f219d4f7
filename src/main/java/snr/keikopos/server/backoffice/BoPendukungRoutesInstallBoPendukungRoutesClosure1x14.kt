/*
 * Creates or updates a bound-device row in a tenant database for a back-office request. It reads a
 * BoDeviceForm, resolves the tenant by the trimmed email, and checks the device ID. It then
 * refuses a device ID already held by a different row, picks the row id, upserts the entity and
 * replies with a BoAksiResponse.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import snr.keikopos.db.entities.BoundedDeviceEntity
import snr.keikopos.server.RegistryService

internal class BoPendukungRoutesInstallBoPendukungRoutesClosure1x14(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val req = call.receive<BoDeviceForm>()
            val db = tenant(registryService, req.email.trim())
            if (db == null) {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan")); return
            }
            val deviceId = req.deviceId.trim()
            if (deviceId.isEmpty()) {
                call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Device ID wajib diisi")); return
            }
            val sama = db.boundedDeviceDao().selectByDeviceId(deviceId)
            // A matching row conflicts when its id differs from the request id, or when the
            // request has no id. For example, a stored id "a" with req.id null is compared to "",
            // so the response is 409.
            if (sama != null && sama.id != (req.id ?: "")) {
                call.respond(HttpStatusCode.Conflict, BoAksiResponse(false, "Device ID '$deviceId' sudah terdaftar")); return
            }
            // The matching row's id wins, then a non-blank request id, else a new UUID. Re-saving
            // a known device ID therefore keeps its row.
            val id = sama?.id ?: req.id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
            // The row is fetched by the chosen id, which may be a request id whose row held
            // another device ID.
            val lama = db.boundedDeviceDao().selectById(id)
            val now = System.currentTimeMillis()
            db.boundedDeviceDao().upsert(
                BoundedDeviceEntity(
                    id = id,
                    deviceId = deviceId,
                    terminalId = req.terminalId.trim().ifEmpty { "UTAMA" },
                    deviceName = req.deviceName?.trim()?.takeIf { it.isNotEmpty() },
                    hardwareId = req.hardwareId?.trim()?.takeIf { it.isNotEmpty() },
                    isAuthorized = req.isAuthorized,
                    // Always newer than both the clock and the stored row's version
                    rowVersion = maxOf(now, (lama?.rowVersion ?: 0L) + 1L),
                    syncState = 0,
                    sourceDeviceId = 1,
                ),
            )
            call.respond(BoAksiResponse(true, "Device '$deviceId' tersimpan"))
        }
    }
}
