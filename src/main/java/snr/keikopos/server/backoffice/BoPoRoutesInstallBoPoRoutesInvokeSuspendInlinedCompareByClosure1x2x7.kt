/*
 * Orders BoPoStokBaris rows by nilaiOrder ascending through compareValues, returning zero when
 * both values match.
 */
package snr.keikopos.server.backoffice

import java.util.Comparator

class BoPoRoutesInstallBoPoRoutesInvokeSuspendInlinedCompareByClosure1x2x7 : Comparator<BoPoStokBaris> {
    override fun compare(a: BoPoStokBaris, b: BoPoStokBaris) = compareValues(a.nilaiOrder, b.nilaiOrder)
}
