/*
 * Orders BoPoStokBaris rows by kode, lowercased on both sides so "AB" and "ab" compare equal.
 */
package snr.keikopos.server.backoffice

import java.util.Comparator

class BoPoRoutesInstallBoPoRoutesInvokeSuspendInlinedCompareByClosure1x2x1 : Comparator<BoPoStokBaris> {
    override fun compare(a: BoPoStokBaris, b: BoPoStokBaris) = compareValues(a.kode.lowercase(), b.kode.lowercase())
}
