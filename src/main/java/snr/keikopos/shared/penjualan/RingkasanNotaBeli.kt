/*
 * Summarises a purchase note for display or reporting. It first infers whether the note's row
 * subTotal values are stored before or after the row discount. It then rebuilds the gross total
 * from the rows in a consistent way and sums the row discounts. The head's end discount is applied
 * last to give the net. When no rows are supplied, the head's stored total and discount are used
 * instead.
 */
package snr.keikopos.shared.penjualan

import kotlin.math.abs
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.shared.bulat2

/**
 * Arti `subTotal` baris nota beli: BRUTO = hpp × qty sebelum diskon baris,
 * NETTO = sudah dikurangi `subDiscount`.
 */
enum class KonvensiSubTotalBeliShared { BRUTO, NETTO }

/**
 * Konvensi subTotal satu nota, dibaca dari baris yang berdiskon: bila subTotal lebih dekat ke
 * (hpp × qty − ongkir baris − subDiscount) daripada ke (hpp × qty − ongkir baris), nota itu NETTO.
 * Nota tanpa diskon baris dianggap BRUTO (keduanya sama).
 */
fun konvensiSubTotalBeliEntityShared(details: List<BeliDetailEntity>): KonvensiSubTotalBeliShared {
    // Deviations are summed over all discounted rows, so a single odd row cannot decide the
    // convention by itself.
    var selisihBruto = 0.0
    var selisihNetto = 0.0
    for (d in details) {
        val diskon = d.subDiscount ?: 0.0
        // A row with no discount fits both conventions equally, so it contributes nothing to
        // either sum.
        if (diskon == 0.0) continue
        // Example: hpp 1000, qty 10, biayaPerolehan 0, subDiscount 500 and subTotal 9500 give
        // dasar 10000. That makes the BRUTO deviation 500 and the NETTO deviation 0.
        val dasar = (d.hpp ?: 0.0) * (d.qty ?: 0.0) - (d.biayaPerolehan ?: 0.0)
        val sub = d.subTotal ?: 0.0
        selisihBruto += abs(sub - dasar)
        selisihNetto += abs(sub - (dasar - diskon))
    }
    // A tie, including the case where every row has zero discount, resolves to BRUTO.
    return if (selisihNetto < selisihBruto) KonvensiSubTotalBeliShared.NETTO else KonvensiSubTotalBeliShared.BRUTO
}

/** subTotal baris sebelum diskon baris menurut konvensi notanya. */
fun subTotalBrutoBeliShared(subTotal: Double?, subDiscount: Double?, konvensi: KonvensiSubTotalBeliShared): Double =
    if (konvensi == KonvensiSubTotalBeliShared.NETTO) bulat2((subTotal ?: 0.0) + (subDiscount ?: 0.0))
    else subTotal ?: 0.0

/** Netto nota beli dari head: total bruto − diskon baris − diskon akhir. */
fun totalNettoNotaBeliShared(total: Double?, discount: Double?, discAkhir: Double?): Double =
    bulat2((total ?: 0.0) - (discount ?: 0.0) - (discAkhir ?: 0.0))

/** Ringkasan nilai nota beli (tanpa PPN). */
data class RingkasanNotaBeliShared(
    val totalBruto: Double,
    val potonganItem: Double,
    val potonganAkhir: Double,
    val totalNetto: Double,
)

/**
 * Ringkasan nota beli: dari baris bila ada (bruto menurut konvensinya), selain itu dari head
 * (`total`, `discount`); potongan akhir selalu `discAkhir` head.
 */
fun ringkasanNotaBeliEntityShared(
    head: BeliHeadEntity,
    details: List<BeliDetailEntity> = emptyList(),
): RingkasanNotaBeliShared {
    // Both values are assigned exactly once in either branch, which is why they are declared
    // without initialisers.
    val bruto: Double
    val potonganItem: Double
    // With no rows, the head's `total` is taken as already gross and its `discount` as the
    // row-discount sum.
    if (details.isEmpty()) {
        bruto = head.total ?: 0.0
        potonganItem = head.discount ?: 0.0
    } else {
        // The convention is decided once for the whole note and applied to every row, never row by
        // row.
        val konvensi = konvensiSubTotalBeliEntityShared(details)
        // Example: a NETTO row with subTotal 9500 and subDiscount 500 contributes 10000 to the
        // gross.
        bruto = bulat2(details.sumOf { subTotalBrutoBeliShared(it.subTotal, it.subDiscount, konvensi) })
        potonganItem = bulat2(details.sumOf { it.subDiscount ?: 0.0 })
    }
    // Continuing the example with discAkhir 200, the net is 10000 − 500 − 200 = 9300.
    val akhir = head.discAkhir ?: 0.0
    return RingkasanNotaBeliShared(bruto, potonganItem, akhir, totalNettoNotaBeliShared(bruto, potonganItem, akhir))
}
