/*
 * Saves an expedisi for the store database found from the caller's email. Control runs through the
 * email check, the tenant lookup, body parsing and a name lookup, and each failure returns early
 * with its own response. A new row is upserted only when no expedisi is found for the name. Both
 * paths answer with the same ref shape.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import java.util.UUID

import snr.keikopos.db.entities.ExpedisiEntity
import snr.keikopos.server.RegistryService

/**
 * Saves an expedisi by name: returns the existing ref when the name is already taken,
 * otherwise creates a minimal expedisi and returns its ref.
 */
internal class BoPembelianRoutesInstallBoPembelianRoutesClosure1x12(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = emailPbDariCall(call)
            // A blank email stops the request before any tenant lookup.
            if (email.isBlank()) return gagalPb("email wajib diisi")
            val db = tenant(registryService, email)
                ?: return call.respond(
                    HttpStatusCode.NotFound,
                    BoAksiResponse(false, "Database toko tidak ditemukan"),
                )

            // An empty body or one that fails to read or parse counts as no payload.
            val req = try {
                val body = call.receiveText()
                if (body.isBlank()) null else boPbJson.decodeFromString<BoPembelianExpedisiSimpanRequest>(body)
            } catch (e: Exception) {
                null
            } ?: return gagalPb("Payload expedisi tidak lengkap")
            // The lookup and the stored row both use the trimmed name, so " Kilat " is searched
            // and saved as "Kilat".
            val nama = req.nama.trim()
            if (nama.isBlank()) return gagalPb("nama expedisi wajib diisi")

            val existing = db.expedisiDao().selectByNama(nama)
            // A found row is returned as stored. The request's other fields are ignored and
            // nothing is written.
            if (existing != null) {
                return call.respond(
                    BoPembelianExpedisiRef(
                        id = existing.id,
                        nama = existing.nama,
                        alamat = existing.alamat,
                        telepon = existing.telepon,
                        npwp = existing.npwp,
                    ),
                )
            }

            // Each optional field is trimmed, and a blank result becomes null, so "  " is stored
            // as null. The id is a fresh random UUID string, and rowVersion is the current epoch
            // milliseconds.
            val row = ExpedisiEntity(
                id = UUID.randomUUID().toString(),
                nama = nama,
                alamat = req.alamat?.trim()?.takeIf { it.isNotBlank() },
                telepon = req.telepon?.trim()?.takeIf { it.isNotBlank() },
                npwp = req.npwp?.trim()?.takeIf { it.isNotBlank() },
                bank = req.bank?.trim()?.takeIf { it.isNotBlank() },
                noRekening = req.noRekening?.trim()?.takeIf { it.isNotBlank() },
                namaRekening = req.namaRekening?.trim()?.takeIf { it.isNotBlank() },
                rowVersion = System.currentTimeMillis(),
                isDeleted = 0,
                isSynced = RegistryService.isSyncedMasukHost(email),
            )
            db.expedisiDao().upsert(row)
            // The reply carries only id, nama, alamat, telepon and npwp, leaving out the bank
            // fields just saved.
            call.respond(
                BoPembelianExpedisiRef(
                    id = row.id,
                    nama = row.nama,
                    alamat = row.alamat,
                    telepon = row.telepon,
                    npwp = row.npwp,
                ),
            )
        }
    }
}
