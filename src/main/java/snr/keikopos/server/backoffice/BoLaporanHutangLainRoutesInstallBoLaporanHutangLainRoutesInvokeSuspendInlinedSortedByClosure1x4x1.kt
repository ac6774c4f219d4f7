/*
 * Orders BlokPointRep values ascending by nama.
 */
package snr.keikopos.server.backoffice

import java.util.Comparator

internal class BoLaporanHutangLainRoutesInstallBoLaporanHutangLainRoutesInvokeSuspendInlinedSortedByClosure1x4x1<T> : Comparator<BlokPointRep?> {
    override fun compare(a:BlokPointRep?, b:BlokPointRep?):Int {
        // A null argument throws NullPointerException through !!.
        return compareValues(a!!.nama, b!!.nama)
    }
}
