package snr.keikopos.server.backoffice

import kotlin.math.abs
import snr.keikopos.db.entities.JualHeadEntity

// Builds the sales journal: splits sales into cash/non-cash and BG groups and posts their entries.
// Members used here but declared elsewhere in this file:
//   private fun pjExtractBankKode(bank: String): String
//   private fun pjBolehBarisPpn(pkp: Boolean, nominal: Double): Boolean
//   private fun pjPendapatanNota(total: Double, charge: Double, ppn: Double, tipePpn: String): Double
//   private fun pjProsesPenjualanNotaBg(h: JualHeadEntity): Boolean

// Cash that actually stays in the drawer: paid amount minus non-cash, points and change, never negative.
private fun pjTunaiMasukLaci(bayar: Double?, nonTunai: Double?, pointPay: Double?, change: Double?): Double {
    val b = bayar ?: 0.0
    val nt = nonTunai ?: 0.0
    // Negative point payments are treated as zero so they cannot inflate cash; e.g. bayar 100,
    // nonTunai 30, point 10, change 5 gives 55.
    val pp = (pointPay ?: 0.0).coerceAtLeast(0.0)
    val cg = change ?: 0.0
    return (b - nt - pp - cg).coerceAtLeast(0.0)
}

/**
 * Posts one daily sales journal for non-BG notes and, if present, a second one for BG notes.
 * Any imbalance of the first journal is booked against the receivable account.
 */
private fun pjProsesPenjualan(
    ctx: PJBangunCtx,
    out: MutableList<BoProsesJurnalHeadIn>,
    day: String,
    allHeads: List<JualHeadEntity>
) {
    if (allHeads.isEmpty()) return
    // Each note lands in exactly one of the two groups, since both filters use the same predicate.
    val bgHeads = allHeads.filter(::pjProsesPenjualanNotaBg)
    val kasHeads = allHeads.filterNot(::pjProsesPenjualanNotaBg)

    // Each account falls back to a fixed default code when the context has no mapping, so lines
    // never carry a blank account.
    val kasAkun = ctx.findKode("KAS").ifBlank { "1111011001" }
    val salesAkun = ctx.findKode("PENJUALAN").ifBlank { "4411011001" }
    val piutangAkun = ctx.findKode("PIUTANG").ifBlank { "1111041001" }
    val hppAkun = ctx.findKode("HPP").ifBlank { "5511011001" }
    val persediaanAkun = ctx.findKode("PERSEDIAAN").ifBlank { "1111031001" }
    val hutangPpnAkun = ctx.findKode("HUTANG_PPN").ifBlank { "2221021001" }
    val biayaPointAkun = ctx.findKode("BIAYA_POINT_MEMBER").ifBlank { "5511011007" }
    val bgBeredarAkun = ctx.findKode("BG_BEREDAR").ifBlank { "1111101002" }
    val chargeKartuAkun = ctx.findKode("CHARGE_KARTU").ifBlank { "4411041001" }

    var totalTunai = 0.0
    var totalPoint = 0.0
    var totalSisa = 0.0
    var totalPendapatan = 0.0
    var totalPpn = 0.0
    var totalHpp = 0.0
    var totalChargeKartu = 0.0
    val hppByAkun = LinkedHashMap<String, Double>()
    val nonTunaiByBank = LinkedHashMap<String, Double>()

    for (h in kasHeads) {
        totalTunai += pjTunaiMasukLaci(h.bayar, h.nonTunai, h.pointPay, h.change)
        val nt = h.nonTunai ?: 0.0
        if (nt > 0.0) {
            val bk = pjExtractBankKode(h.bank)
            nonTunaiByBank[bk] = (nonTunaiByBank[bk] ?: 0.0) + nt
        }
        totalSisa += h.sisa ?: 0.0
        totalPpn += h.ppnAmount ?: 0.0
        totalPoint += (h.pointPay ?: 0.0).coerceAtLeast(0.0)
        totalChargeKartu += h.charge ?: 0.0
        totalPendapatan += pjPendapatanNota(h.total, h.charge ?: 0.0, h.ppnAmount ?: 0.0, h.tipePpn)
        for (dtl in ctx.jualDetailPerNota[h.noTrx].orEmpty()) {
            val subHpp = dtl.subHpp ?: 0.0
            if (subHpp > 0.0) {
                val akun = ctx.persediaanAkunFor(ctx.tipeProduk(dtl.kodeBarang.orEmpty()))
                hppByAkun[akun] = (hppByAkun[akun] ?: 0.0) + subHpp
            }
            // Zero or negative HPP still counts in the total, but only positive amounts get a
            // Persediaan credit line; a negative subHpp therefore appears as selisih.
            totalHpp += subHpp
        }
    }

    val h = PJHead(ctx.idHarian(day, "JU"), day, ctx)
    if (totalTunai > 0.0) h.add(kasAkun, totalTunai, 0.0, "Penjualan Tunai")
    for ((bk, amt) in nonTunaiByBank) {
        // A blank bank code falls back to the cash account, so non-cash with no bank still debits
        // Kas as its own line.
        val ak = if (bk.isBlank()) kasAkun else bk
        h.add(ak, amt, 0.0, "Penjualan Non-Tunai${if (bk.isNotBlank()) " (${ctx.getNama(bk)})" else ""}")
    }
    // A sisa under 1 in either direction is left out of the journal, so it then shows up as
    // selisih only if it exceeds 0.01; a negative sisa means the customer overpaid.
    if (abs(totalSisa) >= 1.0) h.addBertanda(
        piutangAkun, totalSisa,
        if (totalSisa > 0.0) "Penjualan Kredit" else "Penjualan Kredit (bayar lebih)",
        tambah = true
    )
    if (totalPoint > 0.0) h.add(biayaPointAkun, totalPoint, 0.0, "Pemakaian Point")
    if (totalChargeKartu > 0.0) h.add(chargeKartuAkun, 0.0, totalChargeKartu, "Charge Kartu Kredit")
    if (totalPendapatan > 0.0) h.add(salesAkun, 0.0, totalPendapatan, "Pendapatan")
    if (pjBolehBarisPpn(ctx.pkpAktif, totalPpn) && hutangPpnAkun.isNotBlank()) h.add(hutangPpnAkun, 0.0, totalPpn, "PPN Keluaran")
    if (totalHpp > 0.0) {
        h.add(hppAkun, totalHpp, 0.0, "HPP")
        // Sorted by account code so credit lines come out in a stable order, whatever order the
        // details arrived in.
        hppByAkun.entries.sortedBy { it.key }.forEach { (akun, amount) ->
            h.add(akun, 0.0, amount, "Persediaan")
        }
    }
    // Mirrors every debit line added above, so whatever does not balance against the credits is
    // caught as selisih; e.g. tunai 90 + non-tunai 10 + HPP 60 = 160 against pendapatan 100 +
    // persediaan 60 = 160 gives 0.
    val totalDebet = totalTunai + nonTunaiByBank.values.sum() + totalSisa + totalPoint + totalHpp
    val totalKredit = totalPendapatan + totalPpn + totalChargeKartu + hppByAkun.values.sum()
    val selisih = totalDebet - totalKredit
    // Booked with tambah = false so the receivable absorbs the gap in the opposite direction from
    // the credit-sale line; gaps up to 0.01 are treated as rounding.
    if (abs(selisih) > 0.01) h.addBertanda(piutangAkun, selisih, "Selisih Penjualan (cek data)", tambah = false)
    // A day with only BG notes produces no empty non-BG journal.
    if (h.details.isNotEmpty()) out += h.head("Penjualan", totalPendapatan + totalPpn, "Penjualan", "JualHead")

    if (bgHeads.isNotEmpty()) {
        var totalBgPendapatan = 0.0
        var totalBgPpn = 0.0
        var totalBgHpp = 0.0
        var totalBgCharge = 0.0
        val bgHppByAkun = LinkedHashMap<String, Double>()
        for (hbg in bgHeads) {
            totalBgPendapatan += pjPendapatanNota(hbg.total, hbg.charge ?: 0.0, hbg.ppnAmount ?: 0.0, hbg.tipePpn)
            totalBgCharge += hbg.charge ?: 0.0
            totalBgPpn += hbg.ppnAmount ?: 0.0
            for (dtl in ctx.jualDetailPerNota[hbg.noTrx].orEmpty()) {
                val subHpp = dtl.subHpp ?: 0.0
                if (subHpp > 0.0) {
                    val akun = ctx.persediaanAkunFor(ctx.tipeProduk(dtl.kodeBarang.orEmpty()))
                    bgHppByAkun[akun] = (bgHppByAkun[akun] ?: 0.0) + subHpp
                }
                totalBgHpp += subHpp
            }
        }
        // Sequence 1 keeps the BG journal id apart from the non-BG journal of the same day.
        val bg = PJHead(ctx.idHarian(day, "JU", 1), day, ctx)
        // The BG journal debits BG Beredar with the full credited total, so it balances by
        // construction and needs no selisih line.
        bg.add(bgBeredarAkun, totalBgPendapatan + totalBgPpn + totalBgCharge, 0.0, "BG Beredar (Penjualan BG)")
        if (totalBgPendapatan > 0.0) bg.add(salesAkun, 0.0, totalBgPendapatan, "Pendapatan BG")
        if (totalBgCharge > 0.0) bg.add(chargeKartuAkun, 0.0, totalBgCharge, "Charge Kartu Kredit BG")
        if (pjBolehBarisPpn(ctx.pkpAktif, totalBgPpn) && hutangPpnAkun.isNotBlank()) bg.add(hutangPpnAkun, 0.0, totalBgPpn, "PPN Keluaran BG")
        if (totalBgHpp > 0.0) {
            bg.add(hppAkun, totalBgHpp, 0.0, "HPP BG")
            bgHppByAkun.entries.sortedBy { it.key }.forEach { (akun, amount) ->
                bg.add(akun, 0.0, amount, "Persediaan BG")
            }
        }
        out += bg.head("Penjualan", totalBgPendapatan + totalBgPpn, "Penjualan BG", "JualHead")
    }
}
