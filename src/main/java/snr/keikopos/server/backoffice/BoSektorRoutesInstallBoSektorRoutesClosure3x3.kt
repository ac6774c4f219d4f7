/*
 * Serves the detail view of one production order (SPK): it reads the caller's email and the path
 * id, opens that email's tenant database, loads the order and answers with the order plus its
 * material uses and production results. Each failure branch sets a status, responds with a false
 * flag and a message, then returns, so no later step runs. Partner and material names are found by
 * scanning full lists from the same tenant database. Every branch answers with a
 * BoSektorSpkDetailResponse.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Acts as a suspend function value over a RoutingContext, so an instance can be passed where a
 * route handler is expected; its only state is the registry used to find tenant databases.
 */
internal class BoSektorRoutesInstallBoSektorRoutesClosure3x3(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            val email = emailSektor(call, null)
            // The id is trimmed first, so a path id made only of spaces counts as missing, and an
            // absent id becomes an empty string.
            val id = call.parameters["id"]?.trim() ?: ""
            // Input is checked before any database is opened, so a missing email or id always
            // gives 400 rather than 404.
            if (email.isBlank() || id.isBlank()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(BoSektorSpkDetailResponse(false, "email dan id wajib diisi"))
                return
            }
            // A null database means the email maps to no tenant, which is reported as 404.
            val db = tenant(registryService, email)
            if (db == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoSektorSpkDetailResponse(false, "Database toko tidak ditemukan"))
                return
            }
            // An unknown id also gives 404, but with a message that tells it apart from a missing
            // tenant.
            val spk = db.productionOrderDao().selectById(id)
            if (spk == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond(BoSektorSpkDetailResponse(false, "SPK tidak ditemukan"))
                return
            }
            // Loads every partner row and picks the first whose id equals the order's; the name is
            // empty when the order has no partner id or no row matches.
            val rekananNama = spk.rekananId
                ?.let { rid -> db.rekananDao().selectAllList().find { it.id == rid } }
                ?.nama ?: ""
            // Nullable and text fields pass through sektorBersih, while quantities and money
            // fields are copied unchanged.
            val spkOut = BoSektorSpkRow(
                id = spk.id,
                noSpk = spk.noSpk,
                tanggal = sektorBersih(spk.tanggal),
                kodeProduk = spk.kodeProduk,
                qtyRencana = spk.qtyRencana,
                qtySelesai = spk.qtySelesai,
                qtyGagal = spk.qtyGagal,
                status = spk.status,
                lokasi = sektorBersih(spk.lokasi),
                keterangan = sektorBersih(spk.keterangan),
                tglMulai = sektorBersih(spk.tglMulai),
                tglSelesai = sektorBersih(spk.tglSelesai),
                tipeProduksi = spk.tipeProduksi,
                rekananId = sektorBersih(spk.rekananId),
                rekananNama = rekananNama,
                tglKirim = sektorBersih(spk.tglKirim),
                noNota = sektorBersih(spk.noNota),
                nilaiNota = spk.nilaiNota,
                feeRekanan = spk.feeRekanan,
                jasaDibayar = spk.jasaDibayar,
                klaimRekanan = spk.klaimRekanan,
                isDeleted = spk.isDeleted
            )
            // Reads every material-use row after 0 and keeps only those whose noSpk equals the
            // order's, so rows are linked by order number, not by id; the comparator object fixes
            // their order.
            val materials = db.productionMaterialUseDao().selectAfter(0L)
                .filter { it.noSpk == spk.noSpk }
                .sortedWith(BoSektorRoutesInstallBoSektorRoutesInvokeSuspendInlinedSortedByClosure3x3x1())
                .map { m ->
                    BoSektorSpkBahan(
                        id = m.id,
                        kodeBahan = m.kodeBahan,
                        // The item list is loaded again for every material row
                        namaBahan = db.barangDao().selectAllList().find { it.kode == m.kodeBahan }?.nama ?: "",
                        qty = m.qty,
                        satuan = sektorBersih(m.satuan),
                        kodeLokasi = sektorBersih(m.kodeLokasi),
                        tanggal = sektorBersih(m.tanggal),
                        idx = m.idx,
                        varianId = sektorBersih(m.varianId),
                        kodeProduk = sektorBersih(m.kodeProduk),
                        qtyDikirim = m.qtyDikirim,
                        hargaSerah = m.hargaSerah,
                        qtySisa = m.qtySisa,
                        kodeProduksi = sektorBersih(m.kodeProduksi),
                        noBatch = sektorBersih(m.noBatch),
                        unitId = sektorBersih(m.unitId),
                        isDeleted = m.isDeleted
                    )
                }
            // Results are gathered the same way, matched on noSpk and ordered by their own
            // comparator.
            val results = db.productionResultDao().selectAfter(0L)
                .filter { it.noSpk == spk.noSpk }
                .sortedWith(BoSektorRoutesInstallBoSektorRoutesInvokeSuspendInlinedSortedByClosure3x3x2())
                .map { h ->
                    BoSektorSpkHasil(
                        id = h.id,
                        kodeProduk = h.kodeProduk,
                        qty = h.qty,
                        qtyGagal = h.qtyGagal,
                        kodeLokasi = sektorBersih(h.kodeLokasi),
                        tanggal = sektorBersih(h.tanggal),
                        keterangan = sektorBersih(h.keterangan),
                        varianId = sektorBersih(h.varianId),
                        hargaKesepakatan = h.hargaKesepakatan,
                        hpp = h.hpp,
                        nilaiSerah = h.nilaiSerah,
                        hppKain = h.hppKain,
                        feeRekanan = h.feeRekanan,
                        isDeleted = h.isDeleted
                    )
                }
            // On success the message is empty and all three parts are included; either list may be
            // empty.
            call.respond(
                BoSektorSpkDetailResponse(
                    true,
                    "",
                    spkOut,
                    materials,
                    results
                )
            )
        }
    }
}
