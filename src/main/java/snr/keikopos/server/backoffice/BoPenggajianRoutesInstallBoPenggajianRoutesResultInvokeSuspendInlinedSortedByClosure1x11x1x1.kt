/*
 * Compares two objects by casting each one to GajiHeadEntity and comparing their `periode` values
 * with compareValues, which puts a null value first.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.GajiHeadEntity

/** Orders salary heads by their period. */
class BoPenggajianRoutesInstallBoPenggajianRoutesResultInvokeSuspendInlinedSortedByClosure1x11x1x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as GajiHeadEntity).periode, (b as GajiHeadEntity).periode)
    }
}
