/*
 * Breaks ties left by another comparator by ordering BoBeliBarangRow elements on namaBarang
 * ascending.
 */
package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues

/** Jika urutan sebelumnya sama, urut nama barang secara naik. */
class BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesInvokeSuspendInlinedThenByClosure1x2x1<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = previous.compare(a, b)
        // namaBarang is compared only when previous returns 0, so two rows that previous ranks as
        // equal, named Gula and Beras, end up with Beras first.
        return if (c != 0) c else compareValues((a as BoBeliBarangRow).namaBarang, (b as BoBeliBarangRow).namaBarang)
    }
}
