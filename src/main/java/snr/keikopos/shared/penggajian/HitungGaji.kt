/*
 * Pure payroll arithmetic with no state. periksa checks a row, rekap sums rows, and sisaGaji and
 * status judge payment progress using one shared 0.01 tolerance.
 */
package snr.keikopos.shared.penggajian

/** Hitungan gaji karyawan: bruto, neto, sisa yang belum dibayar dan status pelunasan. */
object HitungGaji {
    /** Selisih yang masih dianggap nol (pembulatan rupiah pecahan). */
    private const val TOLERANSI = 0.01

    /** Satu baris gaji: bruto = gaji pokok + tunjangan, neto = bruto - potongan - PPh 21. */
    data class Baris(val gajiPokok: Double, val tunjangan: Double, val potongan: Double, val pph21: Double) {
        /**
         * Both values are computed on each access and never stored.
         */
        val bruto: Double get() = gajiPokok + tunjangan
        val neto: Double get() = bruto - potongan - pph21
    }

    /**
     * Holds column totals over a list; an empty list gives all zeros.
     */
    data class Rekap(
        val totalBruto: Double,
        val totalTunjangan: Double,
        val totalPotongan: Double,
        val totalPph: Double,
        val totalNeto: Double,
    )

    /** Temuan pemeriksaan satu baris; [pesan] kosong berarti baris sah. */
    data class Temuan(val pesan: List<String>)

    enum class Status { BELUM, SEBAGIAN, LUNAS }

    fun periksa(baris: Baris): Temuan = Temuan(
        buildList {
            if (baris.gajiPokok < 0.0) add("Gaji pokok tidak boleh negatif.")
            if (baris.tunjangan < 0.0) add("Tunjangan tidak boleh negatif.")
            if (baris.potongan < 0.0) add("Potongan tidak boleh negatif.")
            if (baris.pph21 < 0.0) add("PPh 21 tidak boleh negatif.")
            // Only a neto below -0.01 is flagged, so a rounding residue of a cent passes.
            if (baris.neto < -TOLERANSI) add("Potongan dan PPh 21 melebihi gaji bruto.")
        },
    )

    /**
     * totalBruto already includes tunjangan, so totalTunjangan is a part of it, not an addition to
     * it.
     */
    fun rekap(daftar: List<Baris>) = Rekap(
        totalBruto = daftar.sumOf { it.bruto },
        totalTunjangan = daftar.sumOf { it.tunjangan },
        totalPotongan = daftar.sumOf { it.potongan },
        totalPph = daftar.sumOf { it.pph21 },
        totalNeto = daftar.sumOf { it.neto },
    )

    /** Gaji [neto] yang belum dibayar setelah [dibayar] dan bagian yang dilunasi lewat [potongBon], minimal 0. */
    fun sisaGaji(neto: Double, dibayar: Double, potongBon: Double): Double =
        (neto - dibayar - potongBon).coerceAtLeast(0.0)

    fun status(neto: Double, dibayar: Double, potongBon: Double): Status = when {
        // For example, neto 1000, dibayar 600 and potongBon 399.995 leave 0.005, which counts as
        // LUNAS. An overpayment clamps to 0 and is also LUNAS, as is any neto ≤ 0 with nothing
        // paid.
        sisaGaji(neto, dibayar, potongBon) <= TOLERANSI -> Status.LUNAS
        // A payment above 0.01 that still leaves more than 0.01 open is SEBAGIAN, e.g. neto 1000
        // with dibayar 500.
        dibayar + potongBon > TOLERANSI -> Status.SEBAGIAN
        else -> Status.BELUM
    }

    /** Kas bon yang masih bisa dipotong: [totalBon] dikurangi yang [sudahDipotong], minimal 0. */
    fun sisaKasBon(totalBon: Double, sudahDipotong: Double): Double = (totalBon - sudahDipotong).coerceAtLeast(0.0)
}
