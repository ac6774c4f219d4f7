/*
 * Orders BoPoStokBaris rows by hpp ascending through compareValues; equal values give zero.
 */
package snr.keikopos.server.backoffice

import java.util.Comparator

class BoPoRoutesInstallBoPoRoutesInvokeSuspendInlinedCompareByClosure1x2x3 : Comparator<BoPoStokBaris> {
    override fun compare(a: BoPoStokBaris, b: BoPoStokBaris) = compareValues(a.hpp, b.hpp)
}
