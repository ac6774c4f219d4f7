/*
 * Summarises one tenant's sync state for the backoffice. It reads `email` and `batas`, resolves
 * the tenant database through installBoToolsRoutesTenant, and answers 404 with a BoAksiResponse
 * when none is found. Otherwise it builds a BoSyncStatus from the highest sync seq, all bound
 * devices, the highest seq per entity and the latest `batas` push-trail rows.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.bacaJejakPush
import snr.keikopos.db.maintenance.bacaSentuhanSyncSejak
import snr.keikopos.db.maintenance.seqSentuhanSyncMaksimum
import snr.keikopos.server.RegistryService

/** Ringkasan status sync tenant: perangkat terikat, kanal per entity, dan jejak push terakhir. */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x35(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend operator fun invoke(routing: RoutingContext) {
        val email = routing.call.request.queryParameters["email"].orEmpty().trim()
        // `batas` is clamped to 10..500: "5" becomes 10, "900" becomes 500, and a missing or
        // non-numeric value becomes 100.
        val batas = routing.call.request.queryParameters["batas"]?.toIntOrNull()
            ?.coerceIn(10, 500) ?: 100

        val db = installBoToolsRoutesTenant(registryService, email) ?: run {
            routing.call.response.status(HttpStatusCode.NotFound)
            routing.call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            // Returning here keeps the success response below from being sent after the 404.
            return
        }

        // Channel = entity unik + seq tertinggi, diambil dari snapshot penuh.
        val kanal = HashMap<String, Long>()
        // Starting from seq 0 reads every touch, so this loop's cost grows with the whole touch
        // table.
        val snapshot = db.bacaSentuhanSyncSejak(0L)
        for (s in snapshot) {
            // A missing entity counts as -1, so the first seq seen for it is always stored; for
            // seqs 3, 7, 5 the entity ends at 7.
            if ((kanal[s.entity] ?: -1L) < s.seq) kanal[s.entity] = s.seq
        }

        routing.call.respond(
            BoSyncStatus(
                serverTime = System.currentTimeMillis(),
                seqMaksimum = db.seqSentuhanSyncMaksimum().toLong(),
                perangkat = db.boundedDeviceDao().selectAll().map {
                    BoSyncDevice(
                        deviceId = it.deviceId,
                        terminalId = it.terminalId,
                        deviceName = it.deviceName,
                        isAuthorized = it.isAuthorized == 1,
                    )
                },
                kanal = kanal.map { (entity, seq) -> BoSyncChannel(entity, seq) }
                    .sortedBy { it.entity },
                jejakPush = db.bacaJejakPush(batas).map {
                    BoSyncPush(it.waktu, it.deviceId, it.entity, it.status, it.seq)
                },
            ),
        )
    }
}
