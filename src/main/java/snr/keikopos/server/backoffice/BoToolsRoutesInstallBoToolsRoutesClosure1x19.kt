/*
 * Handles a back-office request that removes points from one store's dormant customers. The
 * handler checks the typed confirmation, resolves the store database from the email through the
 * registry, picks a cutoff date, lists dormant customers with points for that cutoff, then deletes
 * their points and reports counts.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.LocalDate
import snr.keikopos.db.maintenance.daftarCustomerPointDorman
import snr.keikopos.db.maintenance.hapusPointDorman
import snr.keikopos.server.RegistryService

/** Hapus point pelanggan dorman untuk satu toko, setelah konfirmasi "HAPUS". Default [sejakTanggal]: 12 bulan lalu. */
internal class BoToolsRoutesInstallBoToolsRoutesClosure1x19(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routing: RoutingContext) {
        with(routing) {
            val req = call.receive<BoBahayaRequest>()
            // Trimming and uppercasing make " hapus " pass; any other text stops before any
            // database access.
            if (req.konfirmasi.trim().uppercase() != "HAPUS") {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoAksiResponse(false, "Ketik HAPUS untuk konfirmasi"))
                return@with
            }
            val email = req.email.trim()
            val db = tenant(registryService, email)
            if (db == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoAksiResponse(false, "Database toko tidak ditemukan"))
                return@with
            }
            // A missing or blank date falls back to today minus twelve months as yyyy-MM-dd text;
            // minusMonths clamps a leap day, so 29 February becomes 28 February.
            val sejakTanggal =
                req.sejakTanggal?.trim()?.takeIf { it.isNotEmpty() }
                    ?: LocalDate.now().minusMonths(12).toString()
            val daftarDorman = daftarCustomerPointDorman(db, sejakTanggal)
            // An empty list answers success without calling the delete step.
            if (daftarDorman.isEmpty()) {
                call.respond(BoAksiResponse(true, "Tidak ada pelanggan dorman ber-point"))
                return@with
            }
            val hasil = hapusPointDorman(db, daftarDorman.map { it.id })
            // %.0f rounds the point total half-up, so 12.5 points shows as 13.
            call.respond(
                BoAksiResponse(
                    true,
                    "Point dorman dihapus: ${hasil.diperbaiki} dari ${hasil.diminta} pelanggan " +
                        "(${String.format("%.0f", hasil.totalPointDihapus)} point)",
                ),
            )
        }
    }
}
