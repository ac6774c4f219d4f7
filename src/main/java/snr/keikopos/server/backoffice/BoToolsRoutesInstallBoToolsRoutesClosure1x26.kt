/*
 * Answers a back-office request that lists item codes whose stock counter disagrees with the
 * transaction ledger. It reads the email, q and batas query parameters and resolves the store
 * database through installBoToolsRoutesTenant. It then runs diagnosaStokLedger restricted to
 * mismatches and maps each result row into the response.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.maintenance.diagnosaStokLedger
import snr.keikopos.server.RegistryService

internal class BoToolsRoutesInstallBoToolsRoutesClosure1x26(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            val q = call.request.queryParameters["q"]?.trim().orEmpty()
            // A missing or non-numeric batas falls back to 200, then is clamped to 1..500, so 0
            // becomes 1 and 900 becomes 500.
            val batas = (call.request.queryParameters["batas"]?.toIntOrNull() ?: 200).coerceIn(1, 500)

            // A null database ends the request with 404, and return leaves invoke before any
            // diagnosis runs.
            val db = installBoToolsRoutesTenant(registryService, email) ?: run {
                call.respond(HttpStatusCode.NotFound, BoAksiResponse(false, "Database toko tidak ditemukan"))
                return
            }

            val baris = diagnosaStokLedger(
                db = db,
                cariKode = q.ifEmpty { null },
                hanyaSelisih = true,
                batasHasil = batas
            )

            call.respond(
                BoSelisihStokResponse(
                    batas = batas,
                    baris = baris.map {
                        BoSelisihStokBaris(
                            kode = it.kode,
                            nama = it.nama,
                            stokCounter = it.counter.hitungStok,
                            stokBuku = it.ledger.hitungStok,
                            selisih = it.selisih,
                            barisLedger = it.jumlahBarisLedger
                        )
                    },
                    // Reaching the limit means further rows may have been cut off.
                    terpotong = baris.size >= batas,
                    pesan = when {
                        // The count in the message is the number of rows returned, so it never
                        // exceeds batas.
                        baris.isEmpty() -> "Tidak ada selisih stok."
                        else -> "${baris.size} kode berselisih antara counter dan buku transaksi"
                    }
                )
            )
        }
    }
}
