/*
 * Splits values into a tax base and VAT, and strips card charge and VAT from a sale total. Every
 * result passes through bulat2.
 */
package snr.keikopos.shared.pajak

import snr.keikopos.shared.bulat2

/**
 * A null type trims to null, and null never equals "INCLUDED", so a null type counts as not
 * included.
 */
private fun termasuk(tipePpn: String?): Boolean = tipePpn?.trim().equals("INCLUDED", ignoreCase = true)

/** Dasar pengenaan pajak dan PPN-nya. */
data class PpnNilai(val dpp: Double, val ppn: Double)

/**
 * Pecah PPN dari `nilai` dengan tarif `rate` persen. INCLUDED: nilai sudah memuat PPN,
 * DPP = nilai / (1 + rate/100). EXCLUDED: nilai adalah DPP, PPN = nilai × rate/100.
 * NON_PPN atau tarif ≤ 0: tanpa PPN.
 */
fun pisahPpn(nilai: Double, tipePpn: String, rate: Double): PpnNilai {
    val tipe = tipePpn.trim().uppercase()
    if (rate <= 0.0 || tipe == "NON_PPN") return PpnNilai(bulat2(nilai), 0.0)
    // Any type other than INCLUDED and NON_PPN, including a blank one, takes the EXCLUDED branch.
    return if (tipe == "INCLUDED") {
        val dpp = bulat2(nilai * 100.0 / (100.0 + rate))
        // For example, nilai 111 with rate 11 gives dpp = 11100 / 111 = 100 and ppn = 11. Taking
        // ppn as the remainder keeps dpp + ppn equal to the rounded nilai.
        PpnNilai(dpp, bulat2(nilai - dpp))
    } else {
        PpnNilai(bulat2(nilai), bulat2(nilai * rate / 100.0))
    }
}

/**
 * Pendapatan penjualan sebuah nota, tanpa charge kartu dan PPN. `total` nota memuat charge;
 * PPN ada di dalamnya hanya bila INCLUDED (EXCLUDED menagih PPN di atas total).
 */
fun nilaiPenjualanNota(total: Double, charge: Double, ppn: Double, tipePpn: String?): Double =
    bulat2(total - charge - if (termasuk(tipePpn)) ppn else 0.0)

/** NPWP hanya angkanya (tanda titik dan strip dibuang); tanpa angka menjadi "-". */
fun npwpBersih(npwp: String?): String = npwp?.filter { it.isDigit() }?.ifEmpty { null } ?: "-"
