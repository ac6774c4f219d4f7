/*
 * Ranks list positions from the largest gap to the smallest, using each position's weight share
 * minus its current percent.
 */
package snr.keikopos.server.backoffice

import java.util.Comparator

// Orders indices by (weight share in percent minus assigned percent), largest first.
class BoLaporanStokUnitRoutesInstallBoLaporanStokUnitRoutesInvokeSuspendInlinedSortedByDescendingClosure1x1x1(private val bobot: List<Number>, private val totalBobot: Double, private val persen: List<Number>) : Comparator<Number> {
    override fun compare(a: Number, b: Number): Int {
        // The value for b goes into x and the value for a into y, which reverses the order. For
        // example, bobot [3,1], total 4 and persen [70,25] give 5 for index 0 and 0 for index 1,
        // so index 0 comes first.
        val x = (bobot[b.toInt()].toDouble() / totalBobot) * 100 - persen[b.toInt()].toDouble()
        val y = (bobot[a.toInt()].toDouble() / totalBobot) * 100 - persen[a.toInt()].toDouble()
        return compareValues(x, y)
    }
}
