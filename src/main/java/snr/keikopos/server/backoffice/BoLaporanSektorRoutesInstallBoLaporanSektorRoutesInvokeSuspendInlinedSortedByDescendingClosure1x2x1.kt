/*
 * Orders report rows from largest to smallest by the value angkaFmt reads from the text in column
 * index 4.
 */
package snr.keikopos.server.backoffice

// ─────────────────────────────────────────────────────────────
//  Komparator urutan DESC berdasarkan kolom index 4 (melalui angkaFmt)
// ─────────────────────────────────────────────────────────────

class BoLaporanSektorRoutesInstallBoLaporanSektorRoutesInvokeSuspendInlinedSortedByDescendingClosure1x2x1<T> : Comparator<T> {
    /**
     * Comparing b against a reverses the order. A row that is not a list or has fewer than five
     * cells throws.
     */
    override fun compare(a: T, b: T): Int =
        angkaFmt((b as List<*>)[4] as String).compareTo(angkaFmt((a as List<*>)[4] as String))
}
