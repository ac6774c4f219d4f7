/*
 * Sorts saldo differences by largest absolute selisih first, passing b before a to reverse the
 * order.
 */
package snr.keikopos.server.backoffice

import java.util.Comparator
import kotlin.math.abs

class BoToolsRoutesInstallBoToolsRoutesInvokeSuspendInlinedSortedByDescendingClosure1x34x1 : Comparator<BoSelisihSaldo> {
    override fun compare(a: BoSelisihSaldo, b: BoSelisihSaldo): Int =
        compareValuesBy(b, a) { abs(it.selisih) }
}
