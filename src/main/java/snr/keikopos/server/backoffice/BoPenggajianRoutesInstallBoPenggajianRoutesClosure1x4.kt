/*
 * Handles a POST request that soft-deletes one payroll list and its detail rows in the store's
 * tenant database. The request body supplies email and id; if the body cannot be read, the email
 * is taken from the call instead. Each failure ends with a BoAksiResponse and a 400 or 404 status.
 * On success, the head and every detail are rewritten with isDeleted set to 1.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Cabang POST rute penggajian BO: menandai daftar gaji beserta seluruh detailnya sebagai terhapus.
 */
internal class BoPenggajianRoutesInstallBoPenggajianRoutesClosure1x4(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            // Body kosong/tidak valid: email diambil dari call, id dibiarkan kosong.
            val req = bodyPenggajian<BoIdRequest>(call) { boPenggajianJson.decodeFromString(it) }
                ?: BoIdRequest(emailPbDariCall(call), "")
            val email = emailPenggajian(call, req.email)
            // Trimming makes a whitespace-only id count as blank, so it is rejected below.
            val id = req.id.trim()
            // Both checks run before any tenant lookup, so a bad request never touches a database.
            if (email.isBlank() || id.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoAksiResponse(false, "email dan id wajib diisi"))
                return
            }
            val db = boPenggajianTenant(registryService, email)
            if (db == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }
            val head = db.gajiDao().selectHeadByNoTrx(id)
            if (head == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Daftar gaji tidak ditemukan"))
                return
            }
            // An already-deleted list still returns success and writes nothing, so repeating the
            // request is harmless; its details are not revisited.
            if (head.isDeleted == 1) {
                call.respond(BoAksiResponse(true, "Daftar gaji sudah dalam status terhapus"))
                return
            }
            // Hapus lunak: head dan detail mendapat versi baris baru dan status sinkron yang sama.
            val synced = RegistryService.isSyncedMasukHost(email)
            db.gajiDao().upsertHead(head.copy(isDeleted = 1, rowVersion = versiBaru(head.rowVersion), isSynced = synced))
            // Details are matched by the stored head's noTrx; with no details, only the head
            // changes.
            db.gajiDao().selectDetailByNoTrx(head.noTrx).forEach { det ->
                db.gajiDao().upsertDetail(det.copy(isDeleted = 1, rowVersion = versiBaru(det.rowVersion), isSynced = synced))
            }
            call.respond(BoAksiResponse(true, "Daftar gaji ${head.periode} dihapus"))
        }
    }
}
