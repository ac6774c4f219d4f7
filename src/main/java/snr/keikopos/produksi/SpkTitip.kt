/*
 * Pure calculations for the SPK TITIP flow: total partner fee, per-stage allocation of handed-over
 * value and fabric cost, splitting later cost changes, return claims and deposit settlement. Every
 * input amount that could be negative is clamped at 0 before use, so results are never negative.
 * Callers must track what has been allocated and pass it back into hitungAlokasiTerimaTitip on
 * each stage.
 */
package snr.keikopos.produksi

// Aturan SPK TITIP: bahan diserahkan ke rekanan senilai nota serah, hasilnya diterima kembali dengan harga
// kesepakatan per pcs. Fee rekanan (utang jasa) = nilai hasil - nilai serah bahan.

/** Sisa yang masih dianggap lunas (pembulatan rupiah pecahan). */
private const val TOLERANSI = 0.01

/** Fee rekanan total dan rinciannya: [feeJasa] + [feeKirim] + [feeAdmin] = [feeRekanan] (jasa minimal 0). */
data class FeeTitipTotal(val feeRekanan: Double, val feeJasa: Double, val feeKirim: Double, val feeAdmin: Double)

/** Fee akhir SPK dari [totalSales] hasil (qty x harga kesepakatan) dikurangi [nilaiNota] serah bahan. */
fun hitungFeeTitipDariTotal(totalSales: Double, nilaiNota: Double, feeKirim: Double, feeAdmin: Double): FeeTitipTotal {
    /**
     * Example: sales 1,000,000 against a note of 700,000 gives a fee of 300,000. With delivery
     * 50,000 and admin 20,000, the service part is 230,000.
     */
    val fee = (totalSales - nilaiNota).coerceAtLeast(0.0)
    val kirim = feeKirim.coerceAtLeast(0.0)
    val admin = feeAdmin.coerceAtLeast(0.0)
    /**
     * When delivery plus admin exceed the fee, feeJasa is clamped to 0 while kirim and admin are
     * returned unchanged.
     */
    return FeeTitipTotal(fee, (fee - kirim - admin).coerceAtLeast(0.0), kirim, admin)
}

/** Bagian satu tahap terima hasil: nilai serah dan HPP kain yang dialokasikan, fee rekanan dan HPP total tahap. */
data class AlokasiTerimaTitip(
    val nilaiSerahTahap: Double,
    val hppKainTahap: Double,
    val feeRekananTahap: Double,
    val hppTotalTahap: Double,
)

/**
 * Alokasi satu tahap terima: nilai serah dan HPP kain dibagi menurut qty tahap terhadap qty rencana SPK,
 * tidak melebihi sisa yang belum teralokasi; tahap penutup ([tutupSpk]) mengambil seluruh sisa.
 * Fee tahap = qty x harga kesepakatan - nilai serah tahap (minimal 0); HPP tahap = HPP kain + fee.
 */
fun hitungAlokasiTerimaTitip(
    nilaiSerahTotal: Double,
    hppKainTotal: Double,
    nilaiSerahTeralokasi: Double,
    hppKainTeralokasi: Double,
    qtyTahapIni: Double,
    qtyRencanaSpk: Double,
    hargaKesepakatan: Double,
    tutupSpk: Boolean,
): AlokasiTerimaTitip {
    val sisaSerah = (nilaiSerahTotal - nilaiSerahTeralokasi).coerceAtLeast(0.0)
    val sisaKain = (hppKainTotal - hppKainTeralokasi).coerceAtLeast(0.0)
    /**
     * With no planned quantity the share is 1.0, so the stage takes the whole total, still capped
     * by the remainder.
     */
    val porsi = if (qtyRencanaSpk > 0.0) qtyTahapIni.coerceAtLeast(0.0) / qtyRencanaSpk else 1.0
    /**
     * Example: total 700,000, already allocated 350,000, stage 60 of 100 pcs gives 420,000, capped
     * to the remaining 350,000.
     */
    val serah = if (tutupSpk) sisaSerah else minOf(nilaiSerahTotal * porsi, sisaSerah)
    val kain = if (tutupSpk) sisaKain else minOf(hppKainTotal * porsi, sisaKain)
    /**
     * Uses the uncapped qtyTahapIni. Continuing the example at 10,000 per pcs: 600,000 − 350,000 =
     * 250,000 fee, and stage HPP is fabric plus that fee.
     */
    val fee = (qtyTahapIni * hargaKesepakatan - serah).coerceAtLeast(0.0)
    return AlokasiTerimaTitip(serah, kain, fee, kain + fee)
}

/** Selisih biaya yang dibebankan ke stok yang masih ada dan ke HPP penjualan (bagian yang sudah terjual). */
data class AlokasiDeltaBiaya(val keStok: Double, val keHppPenjualan: Double)

/** Bagi [delta] biaya atas [qtyHasil] pcs: sebanding stok tersisa [sisaStok] ke stok, sisanya ke HPP penjualan. */
fun bagiDeltaBiayaKeStok(delta: Double, qtyHasil: Double, sisaStok: Double): AlokasiDeltaBiaya {
    /**
     * Example: delta 100,000, output 50 pcs, 20 still in stock gives share 0.4: 40,000 to stock
     * and 60,000 to cost of sales. Stock above output is capped at share 1.0. Zero output with
     * stock left sends everything to stock.
     */
    val porsiStok = when {
        qtyHasil > 0.0 -> sisaStok.coerceIn(0.0, qtyHasil) / qtyHasil
        sisaStok > 0.0 -> 1.0
        else -> 0.0
    }
    val keStok = delta * porsiStok
    return AlokasiDeltaBiaya(keStok, delta - keStok)
}

/** Klaim retur: bagian yang mengurangi sisa utang jasa rekanan dan sisanya yang ditagih ke rekanan. */
data class BagiKlaimRetur(val serapUtang: Double, val tagihRekanan: Double)

/**
 * Example: claim 150 against remaining debt 100 absorbs 100 and bills 50 to the partner. A
 * negative claim gives 0 for both.
 */
fun bagiKlaimRetur(nilaiKlaim: Double, sisaUtang: Double): BagiKlaimRetur {
    val serap = minOf(nilaiKlaim.coerceAtLeast(0.0), sisaUtang.coerceAtLeast(0.0))
    return BagiKlaimRetur(serap, nilaiKlaim.coerceAtLeast(0.0) - serap)
}

/** SPK TITIP boleh ditutup bila utang jasa rekanan sudah lunas. */
fun bolehTutupSpk(sisaUtangJasa: Double): Boolean = sisaUtangJasa <= TOLERANSI

/** Penyelesaian jaminan rekanan: bagian yang dipakai melunasi utang dan bagian yang dikembalikan. */
data class SetelanJaminan(val dipakai: Double, val dikembalikan: Double)

/** Jaminan [deposit] dipakai untuk [sisaUtangJasa] dan [potonganLain] sebesar yang ada, sisanya dikembalikan. */
fun penyelesaianJaminan(deposit: Double, sisaUtangJasa: Double, potonganLain: Double): SetelanJaminan {
    /**
     * Example: deposit 500, debt 300, other deductions 100 uses 400 and returns 100. A deposit
     * smaller than the sum is used entirely and nothing is returned.
     */
    val jaminan = deposit.coerceAtLeast(0.0)
    val dipakai = minOf(jaminan, sisaUtangJasa.coerceAtLeast(0.0) + potonganLain.coerceAtLeast(0.0))
    return SetelanJaminan(dipakai, jaminan - dipakai)
}
