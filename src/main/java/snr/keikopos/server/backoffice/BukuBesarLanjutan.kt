/*
 * Builds a general ledger for one account in a tenant database over a date range and sends it as
 * the HTTP response. It resolves the tenant by email, computes an opening balance, then walks the
 * period's journal lines for the account in order to keep a running balance. Opening and closing
 * rows frame the result, and every failure goes through gagal.
 */
package snr.keikopos.server.backoffice

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.LocalDate
import java.time.ZoneId
import snr.keikopos.server.RegistryService
import snr.keikopos.shared.repository.LocalJurnalRepository
import snr.keikopos.shared.repository.SaldoAkunRepository

/** Buku besar per akun. */
suspend fun RoutingContext.bukuBesarLanjutan(registryService: RegistryService) {
    val email = call.request.queryParameters["email"]?.trim().orEmpty()
    val dari = call.request.queryParameters["dari"]?.trim().orEmpty()
    val sampai = call.request.queryParameters["sampai"]?.trim().orEmpty()
    val kodeAkun = call.request.queryParameters["kodeAkun"]?.trim().orEmpty()
    // All four parameters are required, and values that are blank after trimming are rejected
    // before any database work.
    if (email.isBlank() || dari.isBlank() || sampai.isBlank() || kodeAkun.isBlank()) {
        gagal(HttpStatusCode.BadRequest, "email, dari, sampai, dan kodeAkun wajib diisi"); return
    }
    val tenantDb = registryService.getTenantDb(email) ?: run {
        gagal(HttpStatusCode.NotFound, "Database toko tidak ditemukan"); return
    }
    val dariLengkap = awalHariLanjutan(dari)
    val sampaiLengkap = akhirHariLanjutan(sampai)
    val jurnalHeadDao = tenantDb.jurnalHeadDao()
    val jurnalDetailDao = tenantDb.jurnalDetailDao()
    val akun = tenantDb.akunDao().selectByKodeAkun(kodeAkun)
    val namaAkun = akun?.nama.orEmpty()
    // If the account is not found, the name is empty and posting falls back to debit-normal.
    val normalPost = akun?.normalPost ?: "Debet"
    val isDebetNormal = normalPost == "Debet"

    // Only the first ten characters are parsed, as an ISO date at the start of that day in the
    // system time zone; a parse failure gives 0.
    val fromMs = try {
        LocalDate.parse(dari.take(10)).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    } catch (e: Exception) { 0L }
    // A start of zero or earlier uses the account's stored opening balance; otherwise the balance
    // runs up to one millisecond before the start, so the period's own entries are not counted
    // twice.
    val saldoAwal = if (fromMs <= 0L) akun?.saldoAwal ?: 0.0 else {
        SaldoAkunRepository(tenantDb, LocalJurnalRepository(jurnalHeadDao, jurnalDetailDao))
            .getSaldoSampaiTanggal(kodeAkun, fromMs - 1L).toDouble()
    }
    val heads = jurnalHeadDao.selectByPeriod(dariLengkap, sampaiLengkap).associateBy { it.id }
    val details = jurnalDetailDao.selectPeriode(dariLengkap, sampaiLengkap)
        .filter { it.isDeleted == 0 && it.kodeAkun == kodeAkun }
    if (details.size > 50_000) {
        gagal(HttpStatusCode.BadRequest, "Periode terlalu lebar (${details.size} baris). Persempit rentang tanggal."); return
    }
    // Lines whose head is not in the period map are dropped. Example: debit-normal, opening 100, a
    // line with debet 50 and kredit 20 gives saldo 130.
    val txRows = details.mapNotNull { d -> heads[d.headId]?.let { h -> Triple(h, d, d.idx) } }
        .sortedWith(compareBy({ it.first.tanggal }, { it.first.noTrx }, { it.third }))
        .let { list ->
            var saldo = saldoAwal
            list.map { (h, d, _) ->
                saldo += if (isDebetNormal) d.debet - d.kredit else d.kredit - d.debet
                BoBukuBesarRow(h.tanggal, h.noTrx, h.jenisTrx, d.kodeAkun, d.namaAkun, d.keterangan, d.debet, d.kredit, saldo)
            }
        }
    val totalDebet = txRows.sumOf { it.debet }
    val totalKredit = txRows.sumOf { it.kredit }
    // With no transactions, the closing balance equals the opening balance.
    val saldoAkhir = if (txRows.isEmpty()) saldoAwal else txRows.last().saldo
    val rows = buildList {
        add(BoBukuBesarRow("", "", "", kodeAkun, namaAkun, "Saldo Awal", 0.0, 0.0, saldoAwal))
        addAll(txRows)
        add(BoBukuBesarRow("", "", "", kodeAkun, namaAkun, "SALDO AKHIR", totalDebet, totalKredit, saldoAkhir))
    }
    call.respond(
        BoLanjutanBukuBesarResponse(
            true, "", dariLengkap, sampaiLengkap,
            BoBukuBesarRingkasan(kodeAkun, namaAkun, txRows.size, totalDebet, totalKredit, saldoAwal, saldoAkhir, txRows.size, totalDebet, totalKredit),
            rows,
        )
    )
}

/**
 * Sets the status first, then sends a failure body; every caller returns right after.
 */
private suspend fun RoutingContext.gagal(kode: HttpStatusCode, pesan: String) {
    call.response.status(kode)
    call.respond(BoLanjutanBukuBesarResponse(false, pesan, "", "", null, emptyList()))
}
