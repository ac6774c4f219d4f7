/*
 * Orders by createdAt with newest first by swapping the arguments.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.DiskonOverrideEntity

// Mengurutkan DiskonOverrideEntity berdasarkan createdAt, terbaru lebih dulu.
class BoLaporanLanjutanRoutesInstallBoLaporanLanjutanRoutesInvokeSuspendInlinedSortedByDescendingClosure1x11x1<T> : Comparator<T> {
    /**
     * Both arguments are cast, so non-DiskonOverrideEntity elements throw ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as DiskonOverrideEntity).createdAt, (a as DiskonOverrideEntity).createdAt)
}
