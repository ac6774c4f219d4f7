/*
 * Runs a stock repair or recount for chosen items in one store's database. The request needs at
 * least one item code and the typed confirmation, and the store database is found by trimmed
 * email. Each distinct code is handled on its own, and the reply carries counts and per-item
 * detail lines.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.recalculateStockForBarang
import snr.keikopos.db.dao.repairStockForBarang
import snr.keikopos.server.RegistryService

/**
 * Perbaiki stok barang yang dipilih, atau hitung ulang stoknya bila mode "hitung".
 */
class BoToolsRoutesInstallBoToolsRoutesClosure1x27(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(post: RoutingContext): Unit = with(post) {
        val req = call.receive<BoPerbaikiStokRequest>()
        if (req.kode.isEmpty()) {
            call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Pilih minimal satu barang"))
            return@with
        }
        // Trimming and uppercasing means " perbaiki " also passes; the check runs before any
        // database lookup.
        if (req.konfirmasi.trim().uppercase() != "PERBAIKI") {
            call.respond(HttpStatusCode.BadRequest, BoAksiResponse(false, "Ketik PERBAIKI untuk konfirmasi"))
            return@with
        }
        val db = registryService.tenant(req.email.trim())
            ?: run {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                return@with
            }
        var berhasil = 0
        var gagal = 0
        val rincian = mutableListOf<String>()
        var dinolkan = 0
        // distinct() stops a code sent twice from being processed twice; runCatching keeps one
        // failing code from stopping the rest.
        req.kode.distinct().forEach { kode ->
            runCatching {
                // Only "hitung", in any case, recounts; any other mode, even empty, repairs.
                val hasil = if (req.mode.equals("hitung", true)) {
                    recalculateStockForBarang(kode, db)
                } else {
                    repairStockForBarang(kode, db)
                }
                // A NO_ACTION result counts in both berhasil and dinolkan.
                berhasil++
                if (hasil.action == "NO_ACTION") dinolkan++
                rincian += "${hasil.kodeBarang}: ${hasil.action} — ${hasil.message}"
            }.onFailure {
                gagal++
                rincian += "$kode: gagal"
            }
        }
        // The flag is true only when nothing failed; rincian is capped at 50, so 80 codes give 50
        // lines while the counts cover all 80.
        call.respond(
            BoPemeliharaanResponse(
                gagal == 0,
                "Perbaikan stok selesai: $berhasil berhasil, $dinolkan tanpa tindakan, $gagal gagal",
                rincian.take(50),
            ),
        )
    }
}
