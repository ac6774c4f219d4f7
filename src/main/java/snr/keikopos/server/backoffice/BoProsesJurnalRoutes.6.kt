package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.ReturBeliDetailEntity
import snr.keikopos.db.entities.ReturBeliHeadEntity
import snr.keikopos.db.entities.ReturJualHeadEntity

private fun pjProsesReturJual(
    ctx: PJBangunCtx,
    out: MutableList<BoProsesJurnalHeadIn>,
    day: String,
    allHeads: List<ReturJualHeadEntity>,
) {
    // With no returns for the day, no journal is produced and the account lookups are skipped.
    if (allHeads.isEmpty()) return
    // When an account code is not configured, the fixed default code is used instead.
    val kasAkun = ctx.findKode("KAS").ifBlank { "1111011001" }
    val salesAkun = ctx.findKode("PENJUALAN").ifBlank { "4411011001" }
    val hutangPpnAkun = ctx.findKode("HUTANG_PPN").ifBlank { "2221021001" }
    val piutangAkun = ctx.findKode("PIUTANG").ifBlank { "1111041001" }

    var totalNom = 0.0; var totalTunai = 0.0; var totalPpn = 0.0
    val nonTunaiByBank = mutableMapOf<String, Double>()
    var totalPotongNota = 0.0
    for (h in allHeads) {
        totalNom += h.nominal ?: 0.0
        totalPpn += h.ppnAmount ?: 0.0
        // pjDebitRetur splits each return's nominal into cash, non-cash and invoice deduction.
        // Null amounts are treated as 0.
        val bagiDebit = pjDebitRetur(h.nominal ?: 0.0, h.tunai ?: 0.0, h.nonTunai ?: 0.0, h.metodeBayar)
        totalTunai += bagiDebit.tunai
        totalPotongNota += bagiDebit.potongNota
        if (bagiDebit.nonTunai > 0) {
            // Non-cash amounts are grouped by bank code. A blank code falls back to the cash
            // account when posted.
            val bk = pjExtractBankKode(h.bank)
            nonTunaiByBank[bk] = (nonTunaiByBank[bk] ?: 0.0) + bagiDebit.nonTunai
        }
    }
    val h = PJHead(ctx.idHarian(day, "RJ"), day, ctx)
    h.add(salesAkun, totalNom, 0.0, "Retur Jual")
    // The PPN line is posted only when pjBolehBarisPpn allows it for the PKP status and the day's
    // PPN total, and only when an account code is present.
    if (pjBolehBarisPpn(ctx.pkpAktif, totalPpn) && hutangPpnAkun.isNotBlank()) h.add(hutangPpnAkun, totalPpn, 0.0, "PPN Retur")
    if (totalTunai > 0) h.add(kasAkun, 0.0, totalTunai, "Kas Masuk")
    for ((bk, amt) in nonTunaiByBank) {
        val ak = if (bk.isBlank()) kasAkun else bk
        h.add(ak, 0.0, amt, "Non-tunai${if (bk.isNotBlank()) " (${ctx.getNama(bk)})" else ""}")
    }
    // Retur jual kredit/potong nota: tidak ada uang keluar — kredit piutang
    // dagang mengurangi saldo piutang member.
    if (totalPotongNota > 0) h.add(piutangAkun, 0.0, totalPotongNota, "Potong Piutang (Retur Jual)")
    out += h.head("Retur Jual", totalNom, "Retur Jual", "ReturJualHead")

    // --- Retur Jual BG → BG Beredar ---
    val bgBeredarAkun = ctx.findKode("BG_BEREDAR").ifBlank { "1111101002" }
    // Only BG returns with a BG number get the extra journal; a BG row whose noBG is null is
    // counted only in the main journal above.
    val bgItems = allHeads.filter { it.metodeBayar?.lowercase() == "bg" && it.noBG != null }
    if (bgItems.isNotEmpty()) {
        var totalBgNom = 0.0
        for (hbg in bgItems) {
            totalBgNom += hbg.nominal ?: 0.0
        }
        // This asks for a second daily id with the same "RJ" prefix, so the BG journal is a
        // separate head from the main return journal.
        val bg = PJHead(ctx.idHarian(day, "RJ"), day, ctx)
        bg.add(salesAkun, totalBgNom, 0.0, "Retur Penjualan BG")
        bg.add(bgBeredarAkun, 0.0, totalBgNom, "BG Beredar (Retur Jual)")
        out += bg.head("Retur Jual", totalBgNom, "Retur Jual BG", "ReturJualHead")
    }
}

private fun pjProsesReturBeli(
    ctx: PJBangunCtx,
    out: MutableList<BoProsesJurnalHeadIn>,
    day: String,
    allHeads: List<ReturBeliHeadEntity>,
    returBeliDetail: Map<String, List<ReturBeliDetailEntity>>,
) {
    if (allHeads.isEmpty()) return
    val kasAkun = ctx.findKode("KAS").ifBlank { "1111011001" }
    val persediaanAkun = ctx.findKode("PERSEDIAAN").ifBlank { "1111031001" }
    val hutangPpnAkun = ctx.findKode("HUTANG_PPN").ifBlank { "2221021001" }
    // Potongan hutang toko (member kredit / potong nota eksplisit) → debit
    // akun HUTANG, bukan kas — tidak ada uang keluar.
    val hutangAkun = ctx.findKode("HUTANG").ifBlank { "2211011001" }

    var totalNom = 0.0; var totalTunai = 0.0; var totalPpn = 0.0; var totalDpp = 0.0
    val nonTunaiByBank = mutableMapOf<String, Double>()
    var totalPotongNota = 0.0
    // Return purchase journals use the "total" field where return sales journals use "nominal".
    for (h in allHeads) {
        totalNom += h.total ?: 0.0
        totalPpn += h.ppnAmount ?: 0.0
        totalDpp += h.dpp ?: 0.0
        val bagiDebit = pjDebitRetur(h.total ?: 0.0, h.tunai ?: 0.0, h.nonTunai ?: 0.0, h.metodeBayar)
        totalTunai += bagiDebit.tunai
        totalPotongNota += bagiDebit.potongNota
        if (bagiDebit.nonTunai > 0) {
            val bk = pjExtractBankKode(h.bank)
            nonTunaiByBank[bk] = (nonTunaiByBank[bk] ?: 0.0) + bagiDebit.nonTunai
        }
    }
    val h = PJHead(ctx.idHarian(day, "RB"), day, ctx)
    if (totalTunai > 0) h.add(kasAkun, totalTunai, 0.0, "Retur Pembelian (kas kembali)")
    for ((bk, amt) in nonTunaiByBank) {
        val ak = if (bk.isBlank()) kasAkun else bk
        h.add(ak, amt, 0.0, "Non-tunai${if (bk.isNotBlank()) " (${ctx.getNama(bk)})" else ""}")
    }
    // Potong hutang = debit HUTANG (mengurangi saldo hutang).
    if (totalPotongNota > 0) h.add(hutangAkun, totalPotongNota, 0.0, "Potong Hutang (Retur Beli)")
    // Nilai HPP per nota (qty × hpp detail); selisih HPP − nominal retur
    // (minimal 0) ikut dibagi oleh pjReturBeli, bagian biaya dibebankan ke
    // beban operasional.
    val hppPerNota = allHeads.associate { rb ->
        rb.noTrx to (returBeliDetail[rb.noTrx] ?: emptyList()).sumOf { (it.qty ?: 0.0) * (it.hpp ?: 0.0) }
    }
    // HPP of the returned goods above the return total becomes the extra share passed to
    // pjReturBeli; when HPP is at or below the total it is 0. Example: HPP 1,200,000 against total
    // 1,110,000 gives 90,000.
    val selisihRetur = (hppPerNota.values.sum() - totalNom).coerceAtLeast(0.0)
    // PPN is passed as 0 when the store is not PKP, so the split carries no PPN part and no PPN
    // line is posted below.
    val bagiRetur = pjReturBeli(totalNom, totalDpp, if (ctx.pkpAktif) totalPpn else 0.0, selisihRetur)
    // The 0.01 threshold keeps rounding leftovers from creating an expense line.
    if (bagiRetur.biaya > 0.01) {
        val biayaAkun = ctx.findKode("BY_OPERASIONAL").ifBlank { "5521021001" }
        h.add(biayaAkun, bagiRetur.biaya, 0.0, "PPN Retur Beli tidak kembali")
    }
    // The inventory credit comes from the split, not from totalNom, so the part charged to
    // operating expense is taken out of inventory.
    h.add(persediaanAkun, 0.0, bagiRetur.persediaan, "Retur Beli")
    if (pjBolehBarisPpn(ctx.pkpAktif, bagiRetur.ppn) && hutangPpnAkun.isNotBlank()) h.add(hutangPpnAkun, 0.0, bagiRetur.ppn, "PPN Retur Beli")
    out += h.head("Retur Beli", totalNom, "Retur Beli", "ReturBeliHead")

    // --- Retur Beli BG → BG Beredar ---
    val bgBeredarAkun = ctx.findKode("BG_BEREDAR").ifBlank { "1111101002" }
    val bgItems = allHeads.filter { it.metodeBayar?.lowercase() == "bg" && it.noBG != null }
    if (bgItems.isNotEmpty()) {
        var totalBgNom = 0.0; var totalBgDpp = 0.0; var totalBgPpn = 0.0; var totalBgHpp = 0.0
        for (hbg in bgItems) {
            totalBgNom += hbg.total ?: 0.0; totalBgDpp += hbg.dpp ?: 0.0; totalBgPpn += hbg.ppnAmount ?: 0.0
            totalBgHpp += hppPerNota[hbg.noTrx] ?: 0.0
        }
        // The BG split uses the same rule as the main journal, but only over the BG notes and
        // their own HPP.
        val bagiBg = pjReturBeli(totalBgNom, totalBgDpp, if (ctx.pkpAktif) totalBgPpn else 0.0,
            (totalBgHpp - totalBgNom).coerceAtLeast(0.0))
        val bg = PJHead(ctx.idHarian(day, "RB"), day, ctx)
        bg.add(bgBeredarAkun, totalBgNom, 0.0, "BG Beredar (Retur Beli)")
        if (bagiBg.biaya > 0.01) {
            val biayaAkun = ctx.findKode("BY_OPERASIONAL").ifBlank { "5521021001" }
            bg.add(biayaAkun, bagiBg.biaya, 0.0, "PPN Retur Beli BG tidak kembali")
        }
        bg.add(persediaanAkun, 0.0, bagiBg.persediaan, "Retur Pembelian BG")
        if (pjBolehBarisPpn(ctx.pkpAktif, bagiBg.ppn) && hutangPpnAkun.isNotBlank()) {
            bg.add(hutangPpnAkun, 0.0, bagiBg.ppn, "PPN Retur Beli BG")
        }
        out += bg.head("Retur Beli", totalBgNom, "Retur Beli BG", "ReturBeliHead")
    }
}
