/*
 * Orders BoPoStokBaris rows by terjual ascending through compareValues; smaller terjual comes
 * first.
 */
package snr.keikopos.server.backoffice

import java.util.Comparator

class BoPoRoutesInstallBoPoRoutesInvokeSuspendInlinedCompareByClosure1x2x6 : Comparator<BoPoStokBaris> {
    override fun compare(a: BoPoStokBaris, b: BoPoStokBaris) = compareValues(a.terjual, b.terjual)
}
