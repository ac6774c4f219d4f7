package snr.keikopos.server

import kotlin.comparisons.compareValues

/** Urutkan selisih berdasarkan nama tabel secara naik. */
class AksiLogStoreSelisihInlinedSortedByClosure<T> : Comparator<T> {
    /**
     * Both arguments are cast to SelisihTabel, so other element types throw ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as SelisihTabel).tabel, (b as SelisihTabel).tabel)
}
