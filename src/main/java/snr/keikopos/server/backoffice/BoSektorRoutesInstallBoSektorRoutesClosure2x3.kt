/*
 * Serves one prescription head with its item lines for a back-office route. The handler reads the
 * email through emailSektor and the id path parameter, then resolves the tenant database through
 * RegistryService. It loads the head row and then its items, cleaning text fields with
 * sektorBersih before responding. Every failure path returns early with a false flag and a
 * message.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

internal class BoSektorRoutesInstallBoSektorRoutesClosure2x3(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(p1: RoutingContext) {
        with(p1) {
            val email = emailSektor(call, null)
            val id = call.parameters["id"]?.trim().orEmpty()
            // A blank email or id gives 400 before any database access; a missing id parameter
            // becomes an empty string through orEmpty, so it is rejected here too.
            if (email.isBlank() || id.isBlank()) {
                return call.respond(HttpStatusCode.BadRequest, BoSektorResepDetailResponse(false, "email dan id wajib diisi"))
            }
            // A null from tenant means no database matches this email, so the handler answers 404.
            val db = tenant(registryService, email) ?: return call.respond(
                HttpStatusCode.NotFound,
                BoSektorResepDetailResponse(false, "Database toko tidak ditemukan"),
            )
            // Fall back to scanning all heads when the direct lookup misses
            val r = db.resepHeadDao().selectById(id) ?: db.resepHeadDao().selectAfter(0).firstOrNull { it.id == id }
            // If both the direct lookup and the scan miss, the handler answers 404.
            if (r == null) return call.respond(HttpStatusCode.NotFound, BoSektorResepDetailResponse(false, "Resep tidak ditemukan"))
            val row = BoSektorResepRow(
                id = r.id,
                noResep = r.noResep,
                tglResep = sektorBersih(r.tglResep),
                namaDokter = sektorBersih(r.namaDokter),
                sipDokter = sektorBersih(r.sipDokter),
                alamatDokter = sektorBersih(r.alamatDokter),
                namaPasien = sektorBersih(r.namaPasien),
                umurPasien = sektorBersih(r.umurPasien),
                alamatPasien = sektorBersih(r.alamatPasien),
                teleponPasien = sektorBersih(r.teleponPasien),
                status = r.status,
                iter = r.iter,
                maxIter = r.maxIter,
                noTrxJual = sektorBersih(r.noTrxJual),
                keterangan = sektorBersih(r.keterangan),
                isDeleted = r.isDeleted,
            )
            // Items are linked to the head by noResep, not by id. They are read in full through
            // selectAfter(0) and filtered in memory. Sorting by idx restores line order, so rows
            // with idx 2, 0, 1 come out as 0, 1, 2.
            val detail = db.resepDetailDao().selectAfter(0)
                .filter { it.noResep == r.noResep }
                .sortedBy { it.idx }
                .map {
                    BoSektorResepItem(
                        id = it.id,
                        idx = it.idx,
                        kodeBarang = it.kodeBarang,
                        namaBarang = sektorBersih(it.namaBarang),
                        qtyResep = it.qtyResep,
                        qtyDilayani = it.qtyDilayani,
                        satuan = sektorBersih(it.satuan),
                        frekuensi = sektorBersih(it.frekuensi),
                        dosisPerMinum = sektorBersih(it.dosisPerMinum),
                        waktuMinum = sektorBersih(it.waktuMinum),
                        keteranganMinum = sektorBersih(it.keteranganMinum),
                        noBatch = sektorBersih(it.noBatch),
                        tglExpired = sektorBersih(it.tglExpired),
                        isDeleted = it.isDeleted,
                    )
                }
            // On success the response carries true, an empty message, the head row and the items.
            // isDeleted is passed through unfiltered, so deleted heads and items are still
            // returned.
            call.respond(BoSektorResepDetailResponse(true, "", row, detail))
        }
    }
}
