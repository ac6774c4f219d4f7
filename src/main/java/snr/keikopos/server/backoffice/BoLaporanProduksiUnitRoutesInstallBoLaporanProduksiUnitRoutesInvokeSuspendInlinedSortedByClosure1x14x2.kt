package snr.keikopos.server.backoffice

// Orders map entries by their string key.
class BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesInvokeSuspendInlinedSortedByClosure1x14x2<T> : Comparator<T> {
    /**
     * A null key sorts before any string, and a non-string key throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (a as Map.Entry<*, *>).key as String?,
        (b as Map.Entry<*, *>).key as String?
    )
}
