/*
 * Orders strings ignoring case by comparing lowercased copies.
 */
package snr.keikopos.server.backoffice

import java.util.Comparator

class BoLaporanHutangLainRoutesInstallBoLaporanHutangLainRoutesInvokeSuspendInlinedSortedByClosure1x5x1<T> : Comparator<String?> {
    override fun compare(a:String?, b:String?):Int {
        // "A" and "b" become "a" and "b", so "A" sorts first; null arguments throw.
        return compareValues(a!!.lowercase(), b!!.lowercase())
    }
}
