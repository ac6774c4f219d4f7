/*
 * Repairs negative values in one store's database from a back-office request. The request must
 * carry the confirmation word HITUNG, and its email selects the tenant database. That database is
 * scanned, and only rows passing barisAmanDicentangSemua go to terapkanPerbaikanMinus, whose
 * counts form the reply.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.barisAmanDicentangSemua
import snr.keikopos.db.maintenance.pindaiNilaiMinus
import snr.keikopos.db.maintenance.terapkanPerbaikanMinus
import snr.keikopos.server.RegistryService

/** Operasi pemeliharaan: perbaiki nilai minus (konfirmasi HITUNG). */
class BoToolsRoutesInstallBoToolsRoutesClosure1x13(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(call: RoutingContext) {
        val req = call.call.receive<BoPemeliharaanRequest>()
        // Trimming and uppercasing lets " hitung " pass; any other word gets 400 before a database
        // is looked up.
        if (req.konfirmasi.trim().uppercase() != "HITUNG") {
            call.call.response.status(HttpStatusCode.BadRequest)
            call.call.respond(BoAksiResponse(false, "Ketik HITUNG untuk konfirmasi"))
            return
        }
        // A null result from the tenant lookup ends the call with 404.
        val db = installBoToolsRoutesTenant(registryService, req.email.trim()) ?: run {
            call.call.response.status(HttpStatusCode.NotFound)
            call.call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
            return
        }
        val pindai = pindaiNilaiMinus(db)
        // Hanya baris yang aman untuk diperbaiki semuanya yang diterapkan
        val pilihan = pindai.baris.filter { barisAmanDicentangSemua(it) }
        val hasil = terapkanPerbaikanMinus(db, pilihan)
        // Requested, applied and skipped counts come from hasil.
        call.call.respond(
            BoAksiResponse(
                true,
                "Nilai minus diperbaiki: ${hasil.diterapkan} baris (diminta ${hasil.diminta}, dilewati ${hasil.dilewati})"
            )
        )
    }
}
