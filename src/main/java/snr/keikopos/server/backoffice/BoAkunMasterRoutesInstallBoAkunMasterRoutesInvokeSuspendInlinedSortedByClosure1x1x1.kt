/*
 * Orders elements by ascending AkunHeaderEntity id; each element is cast, so any other type throws
 * ClassCastException.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.AkunHeaderEntity

// Urutkan akun header menurut id.
class BoAkunMasterRoutesInstallBoAkunMasterRoutesInvokeSuspendInlinedSortedByClosure1x1x1<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as AkunHeaderEntity).id, (b as AkunHeaderEntity).id)
}
