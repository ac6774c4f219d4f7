/*
 * Builds receivable and payable ledger cards for the back-office web reports and registers the
 * report GET routes under /api/bo/laporan. piutangSharedResult and hutangSharedResult follow the
 * same path: read the opening-balance date and balances from store settings, then load non-deleted
 * notes and payments up to the end of the `sampai` day. Each row is keyed to a party block through
 * kunciBlokKartu, and the per-party movement lists go to susunKartuMutasiShared. kartuKeRep wraps
 * that result into BoRepData.
 */
package snr.keikopos.server.backoffice

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route

import snr.keikopos.server.RegistryService
import snr.keikopos.shared.kartu.KartuMutasiSharedResult
import snr.keikopos.shared.kartu.MutasiKartuShared
import snr.keikopos.shared.kartu.MutasiLawanShared
import snr.keikopos.shared.kartu.PihakKartuShared
import snr.keikopos.shared.kartu.bayarSaatNota
import snr.keikopos.shared.kartu.kunciBlokKartu
import snr.keikopos.shared.kartu.namaBlokKartu
import snr.keikopos.shared.kartu.susunKartuMutasiShared
import snr.keikopos.shared.penjualan.ringkasanNotaBeliEntityShared
import snr.keikopos.shared.saldo.SaldoAwalPihak

/**
 * Laporan piutang & hutang untuk backoffice web, disajikan lewat `BoRepData`.
 *
 * Endpoint:
 *   GET /api/bo/laporan/penerimaan-piutang
 *   GET /api/bo/laporan/piutang-jatuh-tempo
 *   GET /api/bo/laporan/kartu-piutang
 *   GET /api/bo/laporan/pembayaran-hutang
 *   GET /api/bo/laporan/hutang-jatuh-tempo
 *   GET /api/bo/laporan/kartu-hutang
 *   GET /api/bo/laporan/hutang-pajak-servis
 */

/** Kartu piutang per customer: nota jual dan pembayaran piutang sampai akhir hari `sampai`. */
internal suspend fun piutangSharedResult(
    tenantDb: snr.keikopos.db.KeikoDatabase,
    dari: String,
    sampai: String,
    customer: String,
): KartuMutasiSharedResult {
    // The opening-balance date is the earliest date loaded. When it is blank, awalKartu becomes
    // null and the head query gets an empty-string start bound.
    val saldoAwalTgl = SaldoAwalPihak.muatTanggal(tenantDb.settingTokoDao())
    val awalKartu = saldoAwalTgl.ifBlank { null }
    // Appending " 23:59:59" to `sampai` puts rows from the whole final day inside the range.
    // Soft-deleted rows are dropped after the fetch, not in the query.
    val heads = tenantDb.jualDao().selectHeadsByPeriod(awalKartu ?: "", "$sampai 23:59:59")
        .filter { it.isDeleted == 0 }
    // Payments are read as a single page of at most 200,000 rows from offset 0. The `dari` bound
    // is not applied here; it is passed on to susunKartuMutasiShared.
    val bayars = tenantDb.piutangDao().selectPaged("", awalKartu, "$sampai 23:59:59", false, 200_000, 0)
        .filter { it.isDeleted == 0 }
    val saldoAwal = SaldoAwalPihak.muatSaldo(tenantDb.settingTokoDao())
    val customers = tenantDb.customerDao().selectAllList()
    val pemetaan = customers.map { PihakKartuShared(it.kode, it.nama ?: "", it.isDeleted == 1) }
    // A blank or whitespace-only filter becomes null, which keeps every customer.
    val dipilih = customer.trim().takeIf { it.isNotBlank() }
    val headKey = heads.map { it to kunciBlokKartu(it.customer, it.namaCustomer, pemetaan) }
    val bayarKey = bayars.map { it to kunciBlokKartu(it.customer, it.namaCustomer, pemetaan) }
    // Keys come from both notes and payments, so a customer with only payments still gets a block.
    // A key passes the filter if it equals the filter or resolves to a name equal to it. distinct
    // leaves one block per key, in order of first appearance.
    val daftarKunci = (headKey.map { it.second } + bayarKey.map { it.second })
        .filter { it.isNotBlank() && (dipilih == null || it == dipilih || namaBlokKartu(it, "", pemetaan) == dipilih) }
        .distinct()
    // Only payments with a non-blank jualId are grouped. The lookup below uses the note's noTrx,
    // so a payment counts toward a note only when its jualId equals that noTrx.
    val pelunasanPerNota = bayars.filter { !it.jualId.isNullOrBlank() }.groupBy { it.jualId!! }
    val perLawan = daftarKunci.map { rawKunci ->
        val namaCust = namaBlokKartu(rawKunci, rawKunci, pemetaan)
        val notaRows = headKey.filter { it.second == rawKunci }.flatMap { (it) ->
            val tot = it.total; val sisa = it.sisa
            // bayarSaatNota receives the note total, its remaining balance and the sum of linked
            // payments, with a null bayar counted as 0. A result above zero adds a row.
            val pel = bayarSaatNota(tot, sisa, pelunasanPerNota[it.noTrx].orEmpty().sumOf { b -> b.bayar ?: 0.0 })
            buildList {
                // A sale note debits the card for its full total. An amount paid at the note adds
                // a matching credit row with the same date and number.
                add(MutasiKartuShared(it.tanggal ?: "", it.noTrx, "NOTA", debit = tot, kredit = 0.0))
                if (pel > 0) add(MutasiKartuShared(it.tanggal ?: "", it.noTrx, "PELUNASAN NOTA", debit = 0.0, kredit = pel))
            }
        }
        // A payment with a blank or null keterangan is labelled "PEMBAYARAN".
        val bayarRows = bayarKey.filter { it.second == rawKunci }.map { (it) ->
            MutasiKartuShared(it.tanggal ?: "", it.noTrx, it.keterangan?.takeIf { k -> k.isNotBlank() } ?: "PEMBAYARAN", debit = 0.0, kredit = it.bayar ?: 0.0)
        }
        // The opening balance is looked up by prefix "C" plus the raw key. The lookup may find no
        // entry.
        MutasiLawanShared(namaCust, notaRows + bayarRows, saldoAwal[SaldoAwalPihak.kunciPeta("C", rawKunci)])
    }
    return susunKartuMutasiShared(perLawan, dari, sampai, "Customer", "Debit (Nota)", "Kredit (Bayar)", BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesPiutangSharedResultClosure1x2, false, saldoAwalTgl)
}

/** Kartu hutang per supplier: nota beli (netto) dan pembayaran hutang sampai akhir hari `sampai`. */
internal suspend fun hutangSharedResult(
    tenantDb: snr.keikopos.db.KeikoDatabase,
    dari: String,
    sampai: String,
    supplier: String,
): KartuMutasiSharedResult {
    val saldoAwalTgl = SaldoAwalPihak.muatTanggal(tenantDb.settingTokoDao())
    val awalKartu = saldoAwalTgl.ifBlank { null }
    // These are the same loading steps as for receivables, with purchase notes and supplier
    // payments.
    val heads = tenantDb.beliDao().selectHeadsByPeriod(awalKartu ?: "", "$sampai 23:59:59")
        .filter { it.isDeleted == 0 }
    // Detail diambil per 500 nota sekaligus.
    val detsByNota = heads.map { it.noTrx }.distinct().chunked(500)
        .flatMap { tenantDb.beliDao().selectDetailsByNoTrxList(it) }.groupBy { it.noTrx }
    val bayars = tenantDb.hutangDao().selectPaged("", awalKartu, "$sampai 23:59:59", false, 200_000, 0)
        .filter { it.isDeleted == 0 }
    val saldoAwal = SaldoAwalPihak.muatSaldo(tenantDb.settingTokoDao())
    val suppliers = tenantDb.supplierDao().selectAllList()
    val pemetaan = suppliers.map { PihakKartuShared(it.kode, it.nama ?: "", it.isDeleted == 1) }
    val dipilihPbf = supplier.trim().takeIf { it.isNotBlank() }
    val headKey = heads.map { it to kunciBlokKartu(it.supplier, it.namaSupplier, pemetaan) }
    val bayarKey = bayars.map { it to kunciBlokKartu(it.supplier, it.namaSupplier, pemetaan) }
    val daftarKunci = (headKey.map { it.second } + bayarKey.map { it.second })
        .filter { it.isNotBlank() && (dipilihPbf == null || it == dipilihPbf || namaBlokKartu(it, "", pemetaan) == dipilihPbf) }
        .distinct()
    // Purchase payments are linked to notes through beliId, matched against noTrx as on the
    // receivable side.
    val pelunasanPerNota = bayars.filter { !it.beliId.isNullOrBlank() }.groupBy { it.beliId!! }
    val perLawan = daftarKunci.map { rawKunci ->
        val namaPbf = namaBlokKartu(rawKunci, rawKunci, pemetaan)
        val notaRows = headKey.filter { it.second == rawKunci }.flatMap { (it) ->
            val nett = ringkasanNotaBeliEntityShared(it, detsByNota[it.noTrx].orEmpty()).totalNetto
            val sisa = it.sisa
            val pel = bayarSaatNota(nett, sisa, pelunasanPerNota[it.noTrx].orEmpty().sumOf { b -> b.bayar ?: 0.0 })
            buildList {
                // The direction is mirrored from receivables. A purchase note credits the payable,
                // and amounts paid at the note and later payments debit it.
                add(MutasiKartuShared(it.tanggal ?: "", it.noTrx, "NOTA", debit = 0.0, kredit = nett))
                if (pel > 0) add(MutasiKartuShared(it.tanggal ?: "", it.noTrx, "PELUNASAN NOTA", debit = pel, kredit = 0.0))
            }
        }
        val bayarRows = bayarKey.filter { it.second == rawKunci }.map { (it) ->
            MutasiKartuShared(it.tanggal ?: "", it.noTrx, it.keterangan?.takeIf { k -> k.isNotBlank() } ?: "PEMBAYARAN", debit = it.bayar ?: 0.0, kredit = 0.0)
        }
        // Supplier opening balances use the prefix "S".
        MutasiLawanShared(namaPbf, notaRows + bayarRows, saldoAwal[SaldoAwalPihak.kunciPeta("S", rawKunci)])
    }
    return susunKartuMutasiShared(perLawan, dari, sampai, "Supplier", "Debit (Bayar)", "Kredit (Nota)", BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesHutangSharedResultClosure1x2, true, saldoAwalTgl)
}

/**
 * The report is always marked successful with an empty message; only the headers and rows come
 * from the card result.
 */
internal fun kartuKeRep(judul: String, sub: String, hasil: KartuMutasiSharedResult) = BoRepData(
    success = true, message = "", title = judul, subtitle = sub,
    headers = hasil.headers, rows = hasil.rows,
)

/**
 * Each of the seven handlers is created once, when the routes are installed, and receives the same
 * registryService.
 */
fun Route.installBoLaporanPiutangRoutes(registryService: RegistryService) {
    route("/api/bo/laporan") {
        // ---- Piutang ----
        get("/penerimaan-piutang", BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesClosure1x1(registryService))
        get("/piutang-jatuh-tempo", BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesClosure1x2(registryService))
        get("/kartu-piutang", BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesClosure1x3(registryService))
        // ---- Hutang ----
        get("/pembayaran-hutang", BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesClosure1x4(registryService))
        get("/hutang-jatuh-tempo", BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesClosure1x5(registryService))
        get("/kartu-hutang", BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesClosure1x6(registryService))
        get("/hutang-pajak-servis", BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesClosure1x7(registryService))
    }
}
