/*
 * Orders BoPoStokBaris rows by nama, lowercasing both sides first so letter case never changes
 * their order.
 */
package snr.keikopos.server.backoffice

import java.util.Comparator

class BoPoRoutesInstallBoPoRoutesInvokeSuspendInlinedCompareByClosure1x2x2 : Comparator<BoPoStokBaris> {
    override fun compare(a: BoPoStokBaris, b: BoPoStokBaris) = compareValues(a.nama.lowercase(), b.nama.lowercase())
}
