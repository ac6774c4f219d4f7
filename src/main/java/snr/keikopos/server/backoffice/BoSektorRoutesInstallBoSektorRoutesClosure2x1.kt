/*
 * Builds the starting data for the sector recipe master screen. It finds the shop's database from
 * the sector email and returns the items that are not deleted, plus a suggested next recipe
 * number. When the email is missing or no database matches it, the handler answers with a failure
 * response and stops early.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.nomorResepBerikutnya
import snr.keikopos.server.RegistryService

/**
 * Data awal master resep sektor: daftar barang yang belum dihapus
 * beserta saran nomor resep berikutnya untuk hari ini.
 */
internal class BoSektorRoutesInstallBoSektorRoutesClosure2x1(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        val email = emailSektor(call, null)
        // A blank email is rejected with 400 before any tenant lookup happens.
        if (email.isBlank()) {
            call.respond(HttpStatusCode.BadRequest, BoSektorResepInitResponse(false, "email wajib diisi"))
            return
        }
        // If no tenant database is found, the handler responds 404 and leaves invoke through the
        // run block.
        val db = tenant(registryService, email) ?: run {
            call.respond(HttpStatusCode.NotFound, BoSektorResepInitResponse(false, "Database toko tidak ditemukan"))
            return
        }

        // Only rows with isDeleted equal to 0 are kept. A null name becomes an empty string and a
        // null price becomes 0.0.
        val barang = db.barangDao().selectAllList()
            .filter { it.isDeleted == 0 }
            .map {
                BoSektorBarangRow(
                    kode = it.kode,
                    nama = it.nama ?: "",
                    satuan = it.satuan.sektorBersih(),
                    harga = it.harga ?: 0.0
                )
            }

        // Nomor resep berbasis tanggal hari ini tanpa tanda hubung
        val nomor = nomorResepBerikutnya(db.resepHeadDao(), sektorHariIni().replace("-", ""))
        // No status is given here, so Ktor sends its default success status.
        call.respond(BoSektorResepInitResponse(true, barang = barang, nextNo = nomor))
    }
}
