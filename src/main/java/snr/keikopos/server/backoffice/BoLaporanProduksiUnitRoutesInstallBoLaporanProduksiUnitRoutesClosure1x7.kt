package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.server.RegistryService

/**
 * Kartu Stok Per Unit.
 *
 * Dipanggil saat user memilih satu barang (param: barang=KD, unit=ID opsional).
 *
 * Format output:
 * Kode Produksi | Barcode | Tanggal | No Trx | Tipe | Lawan | Qty | Saldo
 * - Kolom Lawan disembunyikan jika kosong semua
 * - Saldo per unit untuk seluruh transaksi
 */
internal class BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesClosure1x7(
    private val registryService: RegistryService,
) : suspend (RoutingContext) -> Unit {
    override suspend operator fun invoke(context: RoutingContext) {
        val call = context.call
        val email = call.request.queryParameters["email"]?.trim().orEmpty()
        val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
        val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
        val kodeBarang = call.request.queryParameters["barang"]?.trim().orEmpty()
        val unitId = call.request.queryParameters["unit"]?.trim().orEmpty()

        if (email.isBlank() || dari.isBlank() || sampai.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            return call.respond(gagal("email, dari, dan sampai wajib diisi"))
        }
        // Wajib pilih barang dulu
        if (kodeBarang.isBlank()) {
            return call.respond(
                BoRepData(
                    true,
                    "",
                    title = "KARTU UNIT",
                    subtitle = "",
                    headers = listOf("Info"),
                    rows = listOf(listOf("Pilih barang terlebih dahulu")),
                ),
            )
        }

        val tenantDb = registryService.getTenantDb(email) ?: run {
            call.response.status(HttpStatusCode.NotFound)
            return call.respond(gagal("Database toko tidak ditemukan"))
        }

        val dariLengkap = if (dari.length <= 10) "$dari 00:00:00" else dari
        val sampaiLengkap = if (sampai.length <= 10) "$sampai 23:59:59" else sampai

        // Load unit hidup untuk barang ini, opsional difilter per unit
        val allUnits = unitHidup(tenantDb)
        val units = allUnits.filter { it.kodeBarang == kodeBarang }.let {
            if (unitId.isNotBlank()) it.filter { u -> u.id == unitId } else it
        }
        val barangMap = barangMapHidup(tenantDb)
        val namaBarang = barangMap[kodeBarang]?.nama ?: kodeBarang

        if (units.isEmpty()) {
            return call.respond(
                BoRepData(
                    true,
                    "",
                    title = "KARTU STOCK PER UNIT",
                    subtitle = "Barang: $kodeBarang",
                    headers = listOf("Info"),
                    rows = listOf(listOf("Tidak ada unit ditemukan")),
                ),
            )
        }

        // Load semua detail periode sekaligus
        val jualDetails = tenantDb.jualDao()
            .selectDetailsByBarangAndPeriode(kodeBarang, dariLengkap, sampaiLengkap, null)
        val returJualDetails = tenantDb.returJualDao()
            .selectDetailsByBarangAndPeriode(kodeBarang, dariLengkap, sampaiLengkap, null)
        val returBeliDetails = tenantDb.returBeliDao()
            .selectDetailsByBarangAndPeriode(kodeBarang, dariLengkap, sampaiLengkap, null)

        // Map no_trx jual → customer nama
        val customerPerNota: Map<String, String> = tenantDb.jualDao()
            .selectHeadsByPeriod(dariLengkap, sampaiLengkap)
            .filter { it.isDeleted == 0 }
            .associate { it.noTrx to (it.namaCustomer?.ifBlank { null } ?: it.customer.orEmpty()) }

        // Map no_trx beli → supplier nama (lawan dari no_trx_beli unit)
        val supplierPerNota: Map<String, String> = tenantDb.beliDao()
            .selectHeadsByPeriod(dariLengkap, sampaiLengkap)
            .filter { it.isDeleted == 0 }
            .associate { it.noTrx to (it.namaSupplier?.ifBlank { null } ?: it.supplier.orEmpty()) }

        // Map no_trx retur jual → customer nama
        val customerReturPerNota: Map<String, String> = tenantDb.returJualDao()
            .selectHeadsByPeriod(dariLengkap, sampaiLengkap)
            .filter { it.isDeleted == 0 }
            .associate { it.noTrx to (it.namaCustomer?.ifBlank { null } ?: it.customer.orEmpty()) }

        // Map no_trx retur beli → supplier nama
        val supplierReturPerNota: Map<String, String> = tenantDb.returBeliDao()
            .selectHeadsByPeriod(dariLengkap, sampaiLengkap)
            .filter { it.isDeleted == 0 }
            .associate { it.noTrx to (it.namaSupplier?.ifBlank { null } ?: it.supplier.orEmpty()) }

        // ── Baris per unit ────────────────────────────────────────────────
        // Untuk setiap unit, kumpulkan semua transaksi lalu hitung saldo berjalan
        // Tipe ditampilkan dengan + (masuk) atau - (keluar) di kolom Tipe
        val rows = mutableListOf<List<String?>>()

        units.forEach { unit ->
            val lawanBeli = supplierPerNota[unit.noTrxBeli].orEmpty()
                .ifBlank { unit.namaSupplier?.ifBlank { null } ?: unit.supplierKode ?: "" }

            data class TrxItem(val tanggal: String, val noTrx: String, val tipe: String, val qty: Double, val lawan: String)

            // Kumpulkan semua transaksi unit dalam periode
            val trxList = buildList {
                // Penerimaan — created ada dan dalam periode
                val created = unit.created
                if (!created.isNullOrBlank() && created >= dariLengkap && created <= sampaiLengkap) {
                    add(TrxItem(
                        tanggal = created,
                        noTrx = "UNIT-${unit.barcode ?: unit.id}",
                        tipe = "+Beli",
                        // The unit did not exist before it came in: it received what it holds now,
                        // plus what left it in the period, less what came back.
                        qty = unit.stok +
                            jualDetails.filter { it.unitId == unit.id || it.varianId == unit.id }.sumOf { it.qty ?: 0.0 } +
                            returBeliDetails.filter { it.unitId == unit.id || it.varianId == unit.id }.sumOf { it.qty ?: 0.0 } -
                            returJualDetails.filter { it.unitId == unit.id || it.varianId == unit.id }.sumOf { it.qty ?: 0.0 },
                        lawan = lawanBeli,
                    ))
                }
                // Penjualan
                jualDetails.filter { it.unitId == unit.id || it.varianId == unit.id }.forEach { d ->
                    add(TrxItem(
                        tanggal = d.tanggal ?: "",
                        noTrx = d.noTrx,
                        tipe = "-Jual",
                        qty = d.qty ?: 0.0,
                        lawan = customerPerNota[d.noTrx].orEmpty(),
                    ))
                }
                // Retur Jual masuk
                returJualDetails.filter { it.unitId == unit.id || it.varianId == unit.id }.forEach { d ->
                    add(TrxItem(
                        tanggal = d.tanggal ?: "",
                        noTrx = d.noTrx,
                        tipe = "+Retur Jual",
                        qty = d.qty ?: 0.0,
                        lawan = customerReturPerNota[d.noTrx].orEmpty(),
                    ))
                }
                // Retur Beli keluar
                returBeliDetails.filter { it.unitId == unit.id || it.varianId == unit.id }.forEach { d ->
                    add(TrxItem(
                        tanggal = d.tanggal ?: "",
                        noTrx = d.noTrx,
                        tipe = "-Retur Beli",
                        qty = d.qty ?: 0.0,
                        lawan = supplierReturPerNota[d.noTrx].orEmpty(),
                    ))
                }
            }

            // Selalu tampilkan baris (meski tidak ada transaksi) — saldo = stok sekarang
            if (trxList.isEmpty()) {
                rows.add(listOf(
                    unit.kodeProduksi ?: "", unit.barcode ?: "",
                    "-", "-", unit.status, "", "-", fmtRep(unit.stok),
                ))
            } else {
                // Sort berdasarkan tanggal
                val sorted = trxList.sortedBy { it.tanggal }

                // Hitung stok awal periode:
                // stok sekarang = stok di akhir periode
                // stok awal periode = stok sekarang - penerimaan - retur_jual + jual + retur_beli
                val totalMasukPeriode = sorted.filter { it.tipe.startsWith("+") }.sumOf { it.qty }
                val totalKeluarPeriode = sorted.filter { it.tipe.startsWith("-") }.sumOf { it.qty }
                var saldoBerjalan = unit.stok - totalMasukPeriode + totalKeluarPeriode

                // Baris transaksi
                sorted.forEach { trx ->
                    saldoBerjalan += if (trx.tipe.startsWith("+")) trx.qty else -trx.qty
                    rows.add(listOf(
                        unit.kodeProduksi ?: "",
                        unit.barcode ?: "",
                        trx.tanggal,
                        trx.noTrx,
                        trx.tipe,
                        trx.lawan,
                        fmtRep(trx.qty),
                        fmtRep(saldoBerjalan),
                    ))
                }
            }
        }

        // Sembunyikan kolom Lawan jika kosong semua
        val lawanIdx = 5
        val lawanKosong = rows.all { (it.getOrNull(lawanIdx) ?: "").isBlank() }
        val baseHeaders = listOf("Kode Produksi", "Barcode", "Tanggal", "No Trx", "Tipe", "Lawan", "Qty", "Saldo")
        val headers = if (lawanKosong) baseHeaders.filter { it != "Lawan" } else baseHeaders
        val processedRows = if (lawanKosong) rows.map { r -> r.filterIndexed { i, _ -> i != lawanIdx } } else rows

        // ── Grouping: kode & barcode ─────────────────────────────────────
        val grouped = kelompokkan(
            headers,
            processedRows.map { r -> r.map { it.orEmpty() } },
            listOf("Kode Produksi", "Barcode"),
        )

        call.respond(
            BoRepData(
                true,
                "",
                title = "KARTU STOCK PER UNIT \u2014 $namaBarang",
                subtitle = "Periode: $dari s/d $sampai",
                headers = grouped.headers,
                rows = grouped.rows,
                groups = grouped.groups,
            ),
        )
    }
}
