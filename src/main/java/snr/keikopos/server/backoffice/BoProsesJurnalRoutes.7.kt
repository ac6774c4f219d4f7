package snr.keikopos.server.backoffice

import io.ktor.http.BadContentTypeFormatException
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readBuffer
import kotlin.text.Charsets
import kotlinx.serialization.json.JsonBuilder
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.BiayaOperasionalEntity
import snr.keikopos.db.entities.HutangEntity
import snr.keikopos.db.entities.HutangExpedisiEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.KasKeluarEntity
import snr.keikopos.db.entities.KasMasukEntity
import snr.keikopos.db.entities.PiutangEntity
import snr.keikopos.db.entities.ReturBeliHeadEntity
import snr.keikopos.db.entities.ReturJualHeadEntity
import snr.keikopos.db.entities.StockOpnameEntity
import snr.keikopos.db.entities.UangMukaSupplierEntity
import snr.keikopos.server.RegistryService

private fun pjProsesUangMukaSupplier(
    ctx: PJBangunCtx, out: MutableList<BoProsesJurnalHeadIn>, day: String,
    allItems: List<UangMukaSupplierEntity>
) {
    if (allItems.isEmpty()) return
    val uangMukaAkun = ctx.findKode("UANG_MUKA_SUPPLIER").ifBlank { "1111041001" }
    val kasAkun      = ctx.findKode("KAS").ifBlank { "1111011001" }
    val bgBeredarAkun = ctx.findKode("BG_BEREDAR").ifBlank { "1111101002" }

    val tunaiTransferItems = allItems.filter { it.metodeBayar.lowercase() != "bg" }
    if (tunaiTransferItems.isNotEmpty()) {
        var totalJumlah = 0.0; var totalTunai = 0.0
        val nonTunaiByBank = linkedMapOf<String, Double>()
        for (h in tunaiTransferItems) {
            totalJumlah += h.jumlah
            if (h.metodeBayar.lowercase() == "tunai") { totalTunai += h.jumlah }
            else { val bk = pjExtractBankKode(h.noRef); nonTunaiByBank[bk] = (nonTunaiByBank[bk] ?: 0.0) + h.jumlah }
        }
        val h = PJHead(ctx.idHarian(day, "UM"), day, ctx)
        h.add(uangMukaAkun, totalJumlah, 0.0, "Uang Muka Supplier")
        if (totalTunai > 0) h.add(kasAkun, 0.0, totalTunai, "Uang Muka Supplier (tunai)")
        for ((bk, amt) in nonTunaiByBank) {
            val ak = bk.ifBlank { kasAkun }
            h.add(ak, 0.0, amt, "Transfer" + if (bk.isNotBlank()) " (${ctx.getNama(bk)})" else "")
        }
        out.add(h.head("Uang Muka Supplier", totalJumlah, "Uang Muka Supplier", "UangMukaSupplier"))
    }

    val bgItems = allItems.filter { it.metodeBayar.lowercase() == "bg" && it.noRef != null }
    if (bgItems.isNotEmpty()) {
        val totalBg = bgItems.sumOf { it.jumlah }
        val bg = PJHead(ctx.idHarian(day, "UM"), day, ctx)
        bg.add(uangMukaAkun, totalBg, 0.0, "Uang Muka Supplier BG")
        bg.add(bgBeredarAkun, 0.0, totalBg, "BG Beredar (DP Supplier)")
        out.add(bg.head("Uang Muka Supplier", totalBg, "Uang Muka Supplier BG", "UangMukaSupplier"))
    }
}

private fun pjProsesStockOpname(
    ctx: PJBangunCtx, out: MutableList<BoProsesJurnalHeadIn>, day: String,
    allItems: List<StockOpnameEntity>
) {
    if (allItems.isEmpty()) return
    val persediaanAkun = ctx.findKode("PERSEDIAAN").ifBlank { "1111031001" }
    val penyesuaianAkun = ctx.findKode("BY_STOK").ifBlank { "5511011004" }
    var totalLebih = 0.0; var totalKurang = 0.0
    for (item in allItems) {
        // subTotal when non-zero, otherwise selisih × hpp
        val nilai = (item.subTotal ?: 0.0).takeIf { it != 0.0 } ?: ((item.selisih ?: 0.0) * (item.hpp ?: 0.0))
        if (nilai > 0) totalLebih += nilai else if (nilai < 0) totalKurang += -nilai
    }
    val baris = pjBarisPenyesuaianStok(totalLebih, totalKurang, persediaanAkun, penyesuaianAkun)
    if (barisEmpty(baris)) return
    val h = PJHead(ctx.idHarian(day, "SO"), day, ctx)
    for (b in baris) h.add(b.akun, b.debet, b.kredit, b.keterangan)
    out.add(h.head("Stock Opname", totalLebih + totalKurang, "Penyesuaian Stok", "StockOpname"))
}

private fun barisEmpty(baris: List<PjBarisStok>): Boolean = baris.isEmpty()

// ── Routes ───────────────────────────────────────────────────────────────────

private suspend fun installBoProsesJurnalRoutesTenant(registryService: RegistryService, email: String): KeikoDatabase {
    return registryService.getTenantDb(email.trim())
}

private fun installBoProsesJurnalRoutesEmailJurnal(call: RoutingCall, bodyEmail: String?): String {
    val fromAdmin = emailPbDariCall(call)
    return fromAdmin.ifBlank { bodyEmail.orEmpty().trim() }
}

private suspend fun <T> installBoProsesJurnalRoutesBodyJurnal(call: RoutingCall, parser: (String) -> T): T? {
    return try {
        val charset = try { call.request.contentCharset() ?: Charsets.UTF_8 } catch (e: BadContentTypeFormatException) { throw BadRequestException("Illegal Content-Type format: ${call.request.headers["Content-Type"]}", e) }
        val textContent = call.receive<ByteReadChannel>().readBuffer().readText(charset = charset)
        if (textContent.isBlank()) null else parser(textContent)
    } catch (e: Exception) { null }
}

private fun Route.installBoProsesJurnalRoutesEndpoints(registryService: RegistryService) {
    get("/init", BoProsesJurnalRoutesInstallBoProsesJurnalRoutesClosure1x1(registryService))
    get("/preview", BoProsesJurnalRoutesInstallBoProsesJurnalRoutesClosure1x2(registryService))
    post("/proses", BoProsesJurnalRoutesInstallBoProsesJurnalRoutesClosure1x3(registryService))
    post("/batal", BoProsesJurnalRoutesInstallBoProsesJurnalRoutesClosure1x4(registryService))
}

private fun JsonBuilder.boProsesJurnalJsonConfig() {
    ignoreUnknownKeys = true
}

private fun <T> bangunJurnalPeriodePada(
    list: List<T>,
    tanggal: (T) -> String?,
    hari: String
): List<T> = list.filter { (tanggal(it) ?: "").trim().take(10) == hari }

private fun tanggalBiayaOperasional(item: BiayaOperasionalEntity): String? = item.tanggal

private fun tanggalKasKeluar(item: KasKeluarEntity): String? = item.tanggal

private fun tanggalKasMasuk(item: KasMasukEntity): String? = item.tanggal

private fun tanggalHutang(item: HutangEntity): String? = item.tanggal

private fun tanggalHutangExpedisi(item: HutangExpedisiEntity): String? = item.tanggal

private fun tanggalPiutang(item: PiutangEntity): String? = item.tanggal

private fun tanggalReturJual(item: ReturJualHeadEntity): String? = item.tanggal

private fun tanggalReturBeli(item: ReturBeliHeadEntity): String? = item.tanggal

private fun tanggalUangMukaSupplier(item: UangMukaSupplierEntity): String? = item.tanggal

private fun tanggalStockOpname(item: StockOpnameEntity): String? = item.tanggal

// ── Util ──────────────────────────────────────────────────────────────────────

private fun pjProsesPenjualanNotaBg(h: JualHeadEntity): Boolean =
    h.metodeBayar?.trim()?.lowercase() == "bg" && h.noBG != null

private fun pjProsesPembelianNotaBg(h: BeliHeadEntity): Boolean =
    h.metodeBayar?.trim()?.lowercase() == "bg" && h.noBG != null
