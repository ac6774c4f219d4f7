/*
 * Sorts pairs by the supplier name that namaSupplier maps each pair's key to, falling back to the
 * key itself, compared in lowercase so case is ignored.
 */
package snr.keikopos.server.backoffice

import java.util.Comparator

import kotlin.text.isBlank

class BoLaporanStokUnitRoutesInstallBoLaporanStokUnitRoutesInvokeSuspendInlinedSortedByClosure1x2x1(private val namaSupplier: Map<String, String>) : Comparator<Pair<String, *>> {
    override fun compare(a: Pair<String, *>, b: Pair<String, *>): Int {
        // A blank key compares as "zzzz", which puts it after most names. For example, key "S1"
        // mapped to "Budi" compares as "budi", and an unmapped key "S9" compares as "s9".
        val namaA = if (a.first.isBlank()) {
            "zzzz"
        } else {
            namaSupplier[a.first] ?: a.first
        }
        val namaB = if (b.first.isBlank()) {
            "zzzz"
        } else {
            namaSupplier[b.first] ?: b.first
        }
        return compareValues(namaA.lowercase(), namaB.lowercase())
    }
}
