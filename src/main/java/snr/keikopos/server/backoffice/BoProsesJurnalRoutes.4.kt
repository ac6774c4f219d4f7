package snr.keikopos.server.backoffice

import kotlin.math.abs
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.BiayaOperasionalEntity

private fun pjProsesPembelian(
    ctx: PJBangunCtx, out: MutableList<BoProsesJurnalHeadIn>,
    day: String, allHeads: List<BeliHeadEntity>,
) {
    if (allHeads.isEmpty()) return

    // Split: BG notes get their own journal (Persediaan / BG Beredar); the rest go into the main batch
    val bgItems = allHeads.filter { pjProsesPembelianNotaBg(it) }
    val kasHeads = allHeads.filterNot { pjProsesPembelianNotaBg(it) }

    // A blank or missing kode falls back to a fixed account number. The same pattern is used for
    // every akun below.
    val kasAkun = ctx.findKode("KAS")?.ifBlank { null } ?: "1111011001"
    val persediaanAkun = ctx.findKode("PERSEDIAAN")?.ifBlank { null } ?: "1111031001"
    val hutangAkun = ctx.findKode("HUTANG")?.ifBlank { null } ?: "2211011001"
    val bgBeredarAkun = ctx.findKode("BG_BEREDAR")?.ifBlank { null } ?: "1111101002"
    val hutangPpnAkun = ctx.findKode("HUTANG_PPN")?.ifBlank { null } ?: "2221021001"
    val hutangExpedisiAkun = ctx.findKode("HUTANG_EXPEDISI")?.ifBlank { null } ?: "2211021001"

    // Totals from kasHeads (BG excluded)
    var totalTunai = 0.0; var totalSisa = 0.0; var totalDpp = 0.0
    var totalPpn = 0.0; var totalDiskon = 0.0
    var totalBiayaPerolehan = 0.0; var totalBiayaPerolehanHutang = 0.0
    var totalBiayaPerolehanHutangExpedisi = 0.0
    // akumulasi nonTunai per bank
    val nonTunaiByBank = mutableMapOf<String, Double>()
    for (h in kasHeads) {
        totalTunai += h.tunai ?: 0.0
        val nt = h.nonTunai ?: 0.0
        if (nt > 0.0) {
            val bk = pjExtractBankKode(h.bank)
            nonTunaiByBank[bk] = (nonTunaiByBank[bk] ?: 0.0) + nt
        }
        totalSisa += h.sisa ?: 0.0
        totalDpp += h.dpp ?: 0.0
        totalPpn += h.ppnAmount ?: 0.0
        totalDiskon += (h.discount ?: 0.0) + (h.discAkhir ?: 0.0)
        totalBiayaPerolehan += h.biayaPerolehan ?: 0.0
        totalBiayaPerolehanHutang += h.biayaPerolehanHutang ?: 0.0
        if (h.tipeBiayaPerolehan == "HUTANG_EXPEDISI")
            totalBiayaPerolehanHutangExpedisi += h.biayaPerolehanHutang ?: 0.0
    }

    // Main pembelian journal from kasHeads (BG heads go into a separate journal)
    val h = PJHead(ctx.idHarian(day, "BL"), day, ctx)
    // Round ke 2 desimal sebelum dibandingkan
    val totalBayar = Math.rint((totalTunai + nonTunaiByBank.values.sum()) * 100.0) / 100.0
    totalDpp = Math.rint(totalDpp * 100.0) / 100.0
    totalPpn = Math.rint(totalPpn * 100.0) / 100.0
    totalDiskon = Math.rint(totalDiskon * 100.0) / 100.0
    totalBiayaPerolehan = Math.rint(totalBiayaPerolehan * 100.0) / 100.0
    // Persediaan = dpp + biayaPerolehan (ongkir ikut ke persediaan)
    val totalPersediaan = totalDpp + totalBiayaPerolehan
    if (totalPersediaan > 0) h.add(persediaanAkun, totalPersediaan, 0.0, "Persediaan")
    // If dpp is 0 but there is a transaction, fall back to total - ppn
    if (totalDpp <= 0 && totalBayar + totalSisa > 0) {
        val fallbackDpp = if (totalPpn > 0) (totalBayar + totalSisa - totalPpn) else (totalBayar + totalSisa)
        if (fallbackDpp > 0) { h.add(persediaanAkun, fallbackDpp, 0.0, "Persediaan"); totalDpp = fallbackDpp }
    }
    // PPN gate
    if (pjBolehBarisPpn(ctx.pkpAktif, totalPpn) && hutangPpnAkun.isNotBlank()) {
        h.add(hutangPpnAkun, totalPpn, 0.0, "PPN Masukan")
    }
    // Total kredit = bayar + sisa
    val totalKredit = totalBayar + totalSisa
    // Selisih antara debet (dpp + ppn) dan kredit
    val selisih = Math.rint((totalDpp + totalPpn - totalKredit) * 100.0) / 100.0
    // Discrepancies of a cent or less are left unbalanced. Example: debet 1,000.00 against kredit
    // 1,000.01 gives selisih -0.01, which adds no line.
    if (abs(selisih) > 0.01) {
        // Selisih diserap sebagai PPN tersembunyi, diskon pembelian, atau ditandai untuk dicek
        val ppnTersembunyi = totalBayar + totalSisa - totalDpp
        val cocokDiskon = totalDiskon > 0.01 && abs(selisih - totalDiskon) < 0.01
        // With PKP active, a difference equal to bayar + sisa - dpp is booked as PPN. Example: dpp
        // 1,000, ppn 0, bayar 1,110 gives selisih -110, which matches, so -110 is added to the PPN
        // Masukan line.
        if (ctx.pkpAktif && abs(ppnTersembunyi - selisih) < 0.01 && hutangPpnAkun?.isNotBlank() == true) {
            val idxPpn = h.details.indexOfFirst { it.kodeAkun == hutangPpnAkun && it.keterangan == "PPN Masukan" }
            if (idxPpn >= 0) h.details[idxPpn] = h.details[idxPpn].copy(debet = h.details[idxPpn].debet + selisih)
            else h.add(hutangPpnAkun, selisih, 0.0, "PPN Masukan")
        } else if (cocokDiskon) {
            // The difference is taken as a purchase discount only when selisih is within 0.01 of
            // totalDiskon.
            h.addBertanda(persediaanAkun!!, selisih, "Diskon Pembelian (pengurang persediaan)", false)
        } else {
            // This is the fallback when neither PPN nor discount explains the difference, so the
            // line is labelled for manual checking.
            h.addBertanda(hutangAkun!!, selisih, "Selisih Pembelian (cek data)", false)
        }
    }

    // Ongkir tunai dikredit ke Kas, ongkir hutang supplier ke Hutang Dagang,
    // ongkir hutang expedisi ke Hutang Expedisi.
    val biayaPerolehanCash = totalBiayaPerolehan - totalBiayaPerolehanHutang
    val biayaPerolehanHutangSupplier = totalBiayaPerolehanHutang - totalBiayaPerolehanHutangExpedisi
    // Sisa negatif < 1 dianggap selisih sen dan diserap baris Kas.
    if (totalSisa < 0) {
        val absSisa = kotlin.math.abs(totalSisa)
        // A negative sisa smaller than 1 is treated as cent rounding and netted into Kas. Example:
        // tunai 500.00 with sisa -0.40 credits Kas with 499.60. In this case the Hutang and Hutang
        // Expedisi lines are skipped.
        if (absSisa < 1.0) {
            // selisih sen → net ke Kas
            val adjustedTunai = Math.rint((totalTunai + totalSisa) * 100.0) / 100.0
            val totalKreditKas = adjustedTunai + biayaPerolehanCash
            if (totalKreditKas > 0) h.add(kasAkun, 0.0, totalKreditKas, "Pembelian Tunai (termasuk biaya perolehan)")
        } else {
            val totalKreditKas = totalTunai + biayaPerolehanCash
            if (totalKreditKas > 0) h.add(kasAkun, 0.0, totalKreditKas, "Pembelian Tunai (termasuk biaya perolehan)")
            val totalHutangSupplier = totalSisa + biayaPerolehanHutangSupplier
            // addBertanda is used here because totalHutangSupplier can be negative, which makes it
            // a debet.
            if (abs(totalHutangSupplier) > 0.005)   // bertanda: bisa kredit(+)/debet(-)
                h.addBertanda(hutangAkun!!, totalHutangSupplier, "Hutang (supplier + ongkir hutang supplier)", false)
            if (totalBiayaPerolehanHutangExpedisi > 0)
                h.add(hutangExpedisiAkun, 0.0, totalBiayaPerolehanHutangExpedisi, "Hutang Expedisi (ongkir hutang expedisi)")
        }
    } else {
        val totalKreditKas = totalTunai + biayaPerolehanCash
        if (totalKreditKas > 0) h.add(kasAkun, 0.0, totalKreditKas, "Pembelian Tunai (termasuk biaya perolehan)")
        val totalHutangSupplier = totalSisa + biayaPerolehanHutangSupplier
        // In this branch sisa is zero or more, so only a positive hutang total is credited and a
        // zero or negative one adds no line.
        if (totalHutangSupplier > 0) h.add(hutangAkun, 0.0, totalHutangSupplier, "Hutang (supplier + ongkir hutang supplier)")
        if (totalBiayaPerolehanHutangExpedisi > 0)
            h.add(hutangExpedisiAkun, 0.0, totalBiayaPerolehanHutangExpedisi, "Hutang Expedisi (ongkir hutang expedisi)")
    }
    for ((bk, amt) in nonTunaiByBank) {
        // An empty bank kode falls back to the Kas account. Otherwise the bank kode itself is used
        // as the account kode.
        val ak = bk.ifBlank { null } ?: kasAkun
        h.add(ak, 0.0, amt, "Non-tunai" + if (bk.isNotBlank()) " (" + ctx.getNama(bk) + ")" else "")
    }
    // nominal pembelian = persediaan (termasuk ongkir) + PPN masukan
    if (h.details.isNotEmpty()) out.add(h.head("Pembelian", totalPersediaan + totalPpn, "Pembelian", "BeliHead"))

    // Separate Pembelian BG journal:
    //   Debit  Persediaan   (bgTotalBayar)
    //   Kredit BG Beredar   (bgTotalBayar)
    if (bgItems.isNotEmpty()) {
        // BG notes are left out of every total above. They are journaled only here, at their
        // totalBayar, under a second daily id (suffix 1) so that the id does not collide with the
        // main BL journal.
        val totalBgPersediaan = bgItems.sumOf { it.totalBayar ?: 0.0 }
        val bg = PJHead(ctx.idHarian(day, "BL", 1), day, ctx)
        bg.add(persediaanAkun, totalBgPersediaan, 0.0, "Persediaan BG")
        bg.add(bgBeredarAkun, 0.0, totalBgPersediaan, "BG Beredar (Pembelian)")
        out.add(bg.head("Pembelian", totalBgPersediaan, "Pembelian BG", "BeliHead"))
    }
}

private fun pjProsesBiayaOps(
    ctx: PJBangunCtx, out: MutableList<BoProsesJurnalHeadIn>,
    day: String, allHeads: List<BiayaOperasionalEntity>,
) {
    if (allHeads.isEmpty()) return
    // Jurnal Biaya Operasional: debet biaya per akun, kredit Kas/Bank.
    val kasAkun = ctx.findKode("KAS")?.ifBlank { null } ?: "1111011001"
    val byOpsDefault = ctx.findKode("BY_OPERASIONAL")?.ifBlank { null } ?: "5521021001"
    // Key per (akun, bank): debet per akun, kredit per bank.
    data class BiayaKey(val akun: String, val bankKode: String)
    val biayaMap = mutableMapOf<BiayaKey, Double>()
    for (h in allHeads) {
        /**
         * A null kodeAkun is booked to the default operational expense account.
         */
        val akun = h.kodeAkun ?: byOpsDefault
        val tunai = h.tunai ?: 0.0
        val nt = h.nonTunai ?: 0.0
        val jumlah = h.jumlah ?: 0.0
        /**
         * Tunai and sisa share the empty bank key, so both are later credited to Kas. Sisa is
         * jumlah minus what was paid, and it is only added when positive.
         */
        if (tunai > 0)   { val k = BiayaKey(akun, ""); biayaMap[k] = (biayaMap[k] ?: 0.0) + tunai }
        if (nt > 0)      { val bk = pjExtractBankKode(h.bank); val k = BiayaKey(akun, bk); biayaMap[k] = (biayaMap[k] ?: 0.0) + nt }
        val sisa = jumlah - tunai - nt
        if (sisa > 0)    { val k = BiayaKey(akun, ""); biayaMap[k] = (biayaMap[k] ?: 0.0) + sisa }
    }

    // Satu jurnal per hari
    val h = PJHead(ctx.idHarian(day, "BO"), day, ctx)
    // Debet: biaya per akun, bank pada keterangan.
    for ((key, amt) in biayaMap) {
        // The bank is shown in the label because each (akun, bank) pair becomes its own debet
        // line.
        val ketLabel = if (key.bankKode.isNotBlank()) "Non-tunai (${ctx.getNama(key.bankKode)})" else "Beban"
        h.add(key.akun, amt, 0.0, ketLabel)
    }
    // Kredit: tunai (bankKode kosong) ke Kas, non-tunai per bank.
    val totalTunai = biayaMap.filter { it.key.bankKode.isEmpty() }.values.sum()
    if (totalTunai > 0) h.add(kasAkun, 0.0, totalTunai, "Kas Tunai")
    val bankCredits = mutableMapOf<String, Double>()
    for ((key, amt) in biayaMap) {
        if (key.bankKode.isNotBlank()) {
            val ak = key.bankKode
            bankCredits[ak] = (bankCredits[ak] ?: 0.0) + amt
        }
    }
    // Non-tunai is credited directly to the bank kode used as the account, summed across all
    // expense akun.
    for ((ak, amt) in bankCredits) h.add(ak, 0.0, amt, "Kas Non-Tunai")
    // The total equals the sum of all debet lines, because every biayaMap amount is credited
    // either to Kas or to a bank.
    val total = totalTunai + bankCredits.values.sum()
    out.add(h.head("Biaya Operasional", total, "Biaya Operasional", "BiayaOperasional"))
}
