package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.HutangEntity
import snr.keikopos.db.entities.HutangExpedisiEntity
import snr.keikopos.db.entities.KasKeluarEntity
import snr.keikopos.db.entities.KasMasukEntity
import snr.keikopos.db.entities.PiutangEntity

// Builds journal entries for cash-out, cash-in, payable, expedition payable and receivable
// transactions.
private fun pjProsesKasKeluar(ctx: PJBangunCtx, out: MutableList<BoProsesJurnalHeadIn>, day: String, allItems: List<KasKeluarEntity>) {
    if (allItems.isEmpty()) return
    // The hardcoded code is used only when findKode returns a blank string.
    val kasAkun = ctx.findKode("KAS").ifBlank { "1111011001" }
    val kkDefault = ctx.findKode("KAS_KELUAR").ifBlank { "5551011001" }
    val akunMap = mutableMapOf<String, Double>()
    allItems.forEach { item ->
        val ak = pjExtractBankKode(item.kodeAkun).ifBlank { kkDefault }
        akunMap[ak] = (akunMap[ak] ?: 0.0) + item.jumlah
    }
    val h = PJHead(ctx.idHarian(day, "KK"), day, ctx)
    var total = 0.0
    akunMap.forEach { (ak, amt) -> h.add(ak, amt, 0.0, "Kas Keluar"); total += amt }
    // A single Kas credit equal to the sum of all debits keeps the entry balanced.
    h.add(kasAkun, 0.0, total, "Kas")
    out.add(h.head("Kas Keluar", total, "Kas Keluar", "KasKeluar"))
}

private fun pjProsesKasMasuk(ctx: PJBangunCtx, out: MutableList<BoProsesJurnalHeadIn>, day: String, allItems: List<KasMasukEntity>) {
    if (allItems.isEmpty()) return
    val kasAkun = ctx.findKode("KAS").ifBlank { "1111011001" }
    val kmDefault = ctx.findKode("KAS_MASUK").ifBlank { "4421011003" }
    val akunMap = mutableMapOf<String, Double>()
    allItems.forEach { item ->
        val ak = pjExtractBankKode(item.kodeAkun).ifBlank { kmDefault }
        akunMap[ak] = (akunMap[ak] ?: 0.0) + item.jumlah
    }
    val total = akunMap.values.sum()
    val h = PJHead(ctx.idHarian(day, "KM"), day, ctx)
    // Kas is debited once for the full total, and each account is then credited its own grouped
    // amount.
    h.add(kasAkun, total, 0.0, "Kas")
    akunMap.forEach { (ak, amt) -> h.add(ak, 0.0, amt, "Kas Masuk") }
    out.add(h.head("Kas Masuk", total, "Kas Masuk", "KasMasuk"))
}

private fun pjProsesHutang(ctx: PJBangunCtx, out: MutableList<BoProsesJurnalHeadIn>, day: String, allItems: List<HutangEntity>) {
    if (allItems.isEmpty()) return
    val hutangAkun = ctx.findKode("HUTANG").ifBlank { "2211011001" }
    val kasAkun = ctx.findKode("KAS").ifBlank { "1111011001" }
    val bgBeredarAkun = ctx.findKode("BG_BEREDAR").ifBlank { "1111101002" }

    var totalBayar = 0.0; var totalTunai = 0.0
    val nonTunaiByBank = mutableMapOf<String, Double>()
    allItems.forEach { h ->
        totalBayar += h.bayar ?: 0.0; totalTunai += h.tunai ?: 0.0
        val it = h.nonTunai ?: 0.0
        // Only positive nonTunai amounts are grouped by bank. Zero, negative and null values are
        // skipped.
        if (it > 0) { val bk = pjExtractBankKode(h.bank); nonTunaiByBank[bk] = (nonTunaiByBank[bk] ?: 0.0) + it }
    }

    // Entry utama
    val h = PJHead(ctx.idHarian(day, "HU"), day, ctx)
    h.add(hutangAkun, totalBayar, 0.0, "Hutang")
    if (totalTunai > 0) h.add(kasAkun, 0.0, totalTunai, "Biaya Operasional Tunai")
    nonTunaiByBank.forEach { (bk, amt) ->
        val ak = bk.ifBlank { kasAkun }
        h.add(ak, 0.0, amt, "Non-tunai${if (bk.isNotBlank()) " (${ctx.getNama(bk)})" else ""}")
    }
    val paid = totalTunai + nonTunaiByBank.values.sum()
    // Any part of totalBayar not covered by cash or per-bank non-cash is credited to kasAkun, so
    // debit and credit both sum to totalBayar. Example: bayar 1000, tunai 300, nonTunai 500 gives
    // a final Kas credit of 200. When paid already exceeds totalBayar, no line is added and the
    // entry does not balance.
    if (totalBayar > paid) h.add(kasAkun, 0.0, totalBayar - paid, "Kas")
    out.add(h.head("Hutang", totalBayar, "Hutang", "Hutang"))

    // Jurnal BG Beredar: pisah untuk metodeBayar == "BG" & noBG ada
    val bgHutangItems = allItems.filter { it.metodeBayar?.lowercase() == "bg" && it.noBG != null }
    if (bgHutangItems.isNotEmpty()) {
        val totalBgBayar = bgHutangItems.sumOf { it.bayar ?: 0.0 }
        // The extra argument 1 keeps this entry's id from clashing with the main "HU" entry for
        // the same day.
        val bg = PJHead(ctx.idHarian(day, "HU", 1), day, ctx)
        bg.add(hutangAkun, totalBgBayar, 0.0, "Hutang BG")
        bg.add(bgBeredarAkun, 0.0, totalBgBayar, "BG Beredar (Bayar Hutang)")
        out.add(bg.head("Hutang", totalBgBayar, "Hutang BG", "Hutang"))
    }
}

private fun pjProsesHutangExpedisi(ctx: PJBangunCtx, out: MutableList<BoProsesJurnalHeadIn>, day: String, allItems: List<HutangExpedisiEntity>) {
    if (allItems.isEmpty()) return
    val akunHutang = ctx.findKode("HUTANG_EXPEDISI").ifBlank { "2211021001" }
    val kasAkun = ctx.findKode("KAS").ifBlank { "1111011001" }
    val bankAkun = ctx.findKode("BANK").ifBlank { "1111021001" }
    val bgAkun = ctx.findKode("BG_BEREDAR").ifBlank { "1111101002" }
    val akunPph = ctx.findKode("HUTANG_PPH23").ifBlank { "2221021004" }

    val barisList = allItems.map { PjBarisBayarExpedisi(it.jumlah, it.pph23, it.metodeBayar) }
    val r = pjRingkasBayarExpedisi(barisList)
    // A bruto at or below 0.01 is treated as zero, and no entry is made. The same 0.01 threshold
    // skips near-zero credit lines below.
    if (r.bruto <= 0.01) return

    val h = PJHead(ctx.idHarian(day, "EX"), day, ctx)
    h.add(akunHutang, r.bruto, 0.0, "Pelunasan hutang expedisi")               // Db 2211021001
    if (r.netoTunai > 0.01) h.add(kasAkun, 0.0, r.netoTunai, "Kas (bayar expedisi)")
    if (r.netoBank > 0.01) h.add(bankAkun, 0.0, r.netoBank, "Bank (bayar expedisi)")
    if (r.netoBg > 0.01) h.add(bgAkun, 0.0, r.netoBg, "BG Beredar (bayar expedisi)")
    if (r.pph > 0.01) h.add(akunPph, 0.0, r.pph, "PPh 23 jasa ekspedisi (dipotong)") // Kr 2221021004
    out.add(h.head("Hutang Expedisi", r.bruto, "Hutang Expedisi", "HutangExpedisi"))
}

private fun pjProsesPiutang(ctx: PJBangunCtx, out: MutableList<BoProsesJurnalHeadIn>, day: String, allItems: List<PiutangEntity>) {
    if (allItems.isEmpty()) return
    val piutangAkun = ctx.findKode("PIUTANG").ifBlank { "1111041001" }
    val kasAkun = ctx.findKode("KAS").ifBlank { "1111011001" }
    val bgBeredarAkun = ctx.findKode("BG_BEREDAR").ifBlank { "1111101002" }

    var totalBayar = 0.0; var totalTunai = 0.0
    val nonTunaiByBank = mutableMapOf<String, Double>()
    allItems.forEach { h ->
        totalBayar += h.bayar ?: 0.0; totalTunai += h.tunai ?: 0.0
        val it = h.nonTunai ?: 0.0
        if (it > 0) { val bk = pjExtractBankKode(h.bank); nonTunaiByBank[bk] = (nonTunaiByBank[bk] ?: 0.0) + it }
    }

    // Entry utama
    val h = PJHead(ctx.idHarian(day, "PI"), day, ctx)
    if (totalTunai > 0) h.add(kasAkun, totalTunai, 0.0, "Kas Keluar")
    nonTunaiByBank.forEach { (bk, amt) ->
        val ak = bk.ifBlank { kasAkun }
        h.add(ak, amt, 0.0, "Non-tunai${if (bk.isNotBlank()) " (${ctx.getNama(bk)})" else ""}")
    }
    val paid = totalTunai + nonTunaiByBank.values.sum()
    // This mirrors hutang on the debit side: any bayar not covered by cash or non-cash is debited
    // to kasAkun, so the entry balances against the Piutang credit of totalBayar.
    if (totalBayar > paid) h.add(kasAkun, totalBayar - paid, 0.0, "Kas")
    h.add(piutangAkun, 0.0, totalBayar, "Piutang")
    out.add(h.head("Piutang", totalBayar, "Piutang", "Piutang"))

    // Jurnal BG Beredar: pisah untuk metodeBayar == "BG" & noBG ada
    val bgPiutangItems = allItems.filter { it.metodeBayar?.lowercase() == "bg" && it.noBG != null }
    if (bgPiutangItems.isNotEmpty()) {
        val totalBgBayar = bgPiutangItems.sumOf { it.bayar ?: 0.0 }
        val bg = PJHead(ctx.idHarian(day, "PI", 1), day, ctx)
        bg.add(bgBeredarAkun, totalBgBayar, 0.0, "BG Beredar (Terima Piutang)")
        bg.add(piutangAkun, 0.0, totalBgBayar, "Piutang BG")
        out.add(bg.head("Piutang", totalBgBayar, "Piutang BG", "Piutang"))
    }
}
