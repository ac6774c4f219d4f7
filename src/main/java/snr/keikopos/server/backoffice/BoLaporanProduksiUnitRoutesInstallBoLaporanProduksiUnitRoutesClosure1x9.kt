/*
 * Answers a back-office request with a report of units in WIP status, showing each unit's partner,
 * send date and age in days. The handler finds the tenant database from the email query parameter
 * and collects the partner-deposit records for those units. It picks one production order per
 * unit, then sorts and formats the rows, groups them with kelompokkan and responds with BoRepData.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.LocalDate
import snr.keikopos.server.RegistryService

/** Unit WIP yg sedang di rekanan + umur:
 * - Sumber rekanan + Tgl Kirim = nota titip (ProductionMaterialUse) paling baru per Unit. */
internal class BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x9(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(routingContext: RoutingContext) {
        with(routingContext) {
            // A missing or whitespace-only email is answered with 400 before any database lookup.
            val email = call.request.queryParameters["email"]?.trim().orEmpty()
            if (email.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, gagal("email wajib diisi")); return
            }
            // An unknown email yields 404 and ends the handler.
            val tenantDb = registryService.getTenantDb(email)
                ?: run { call.respond(HttpStatusCode.NotFound, gagal("Database toko tidak ditemukan")); return }

            val umurWipWarnHari = 14
            val umurWipDangerHari = 30

            val units = tenantDb.unitHidup().filter { it.status == "WIP" }
            val bMap = tenantDb.barangMapHidup()

            // --- INFO TITIP (rekanan, Tgl Kirim, No. SPK) per Unit + status ---
            val unitIds = units.map { it.id }.toSet()
            data class InfoTitipUnit(
                val noSpk: String,
                val tglKirim: String,
                val rekanan: String,
                val masihDirekanan: Boolean
            )

            // With no WIP units, the DAO scans are skipped and every lookup into info returns
            // null.
            val info = if (unitIds.isEmpty()) emptyMap() else {
                // Only live records that point at one of the WIP units count, and the null check
                // is what keeps unitId!! below from throwing.
                val mu = tenantDb.productionMaterialUseDao().selectAllList().filter {
                    it.isDeleted == 0 && it.unitId != null && it.unitId in unitIds
                }
                val spkMap = tenantDb.productionOrderDao().selectAllList()
                    .filter { it.isDeleted == 0 }.associateBy { it.noSpk }
                val rekananMap = tenantDb.rekananDao().selectAllList().associate { it.id to it.nama }
                // An order counts as having a result once any live result row for its noSpk has
                // qty above zero.
                val spkAdaHasil = tenantDb.productionResultDao().selectAllList()
                    .filter { it.isDeleted == 0 && it.qty > 0 }.map { it.noSpk }.toSet()
                mu.groupBy { it.unitId!! }.mapValues { (_, us) ->
                    // SPK terbaru dulu
                    val spk = us.mapNotNull { u -> spkMap[u.noSpk] }
                        .sortedWith(BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesInvokeSuspendLambdaInlinedSortedByDescendingClosure1x9x9x1())
                        .firstOrNull()
                    // A unit whose records match no live order gets empty strings and
                    // masihDirekanan false.
                    InfoTitipUnit(
                        noSpk = spk?.noSpk ?: "",
                        tglKirim = spk?.tglKirim ?: "",
                        rekanan = spk?.rekananId?.let { rekananMap[it] } ?: "",
                        masihDirekanan = spk != null && spk.noSpk !in spkAdaHasil
                    )
                }
            }

            val hariIni = LocalDate.now()
            // Units are ordered by the first ten characters of the send date, then production
            // code, then barcode. A unit with no date gets 9999-12-31, so it sorts after every
            // dated unit.
            val sorted = units.sortedWith(
                compareBy(
                    { info[it.id]?.tglKirim?.take(10)?.ifBlank { null } ?: "9999-12-31" },
                    { it.kodeProduksi ?: "" },
                    { it.barcode ?: "" }
                )
            )
            val rows = mutableListOf<List<String>>()
            for (v in sorted) {
                val b = bMap[v.kodeBarang]
                val im = info[v.id]
                // The partner stored on the unit wins, and a blank one falls back to the chosen
                // order's partner, then to a dash.
                val rekanan = v.rekananWip?.ifBlank { null } ?: im?.rekanan?.ifBlank { null } ?: "-"
                val tg = im?.tglKirim?.take(10).orEmpty()
                // Age is today's epoch day minus the send date's, so a date 14 days back gives 14.
                // A date that LocalDate.parse rejects leaves age null, and the column shows a
                // dash.
                val umur: Int? = if (tg.isBlank()) null else try {
                    hariIni.toEpochDay() - LocalDate.parse(tg).toEpochDay()
                } catch (t: Exception) {
                    null
                }?.toInt()
                rows.add(
                    listOf(
                        v.kodeProduksi ?: "", b?.nama ?: "", v.barcode ?: "",
                        im?.noSpk?.ifBlank { null } ?: "-", tg.ifBlank { "-" },
                        umur?.toString() ?: "-", rekanan, v.stok.fmtRep()
                    )
                )
            }
            val headers = listOf("Kode Produksi", "Nama Barang", "Barcode", "No. SPK", "Tgl Kirim", "Umur (hari)", "Rekanan", "Stok")
            // Grouping is on the production code and item name columns, and the grouped headers
            // and rows go into the response.
            val k = kelompokkan(headers, rows, listOf("Kode Produksi", "Nama Barang"))
            call.respond(
                BoRepData(
                    true, "", "UNIT WIP (DI REKANAN)",
                    "Roll yang sedang di rekanan — umur dihitung dari Tgl Kirim nota titipnya. Baris kuning ≥ $umurWipWarnHari hari dan merah ≥ $umurWipDangerHari hari yang belum ada hasil penerimaan.",
                    headers = k.headers, rows = k.rows, groups = k.groups
                )
            )
        }
    }
}
