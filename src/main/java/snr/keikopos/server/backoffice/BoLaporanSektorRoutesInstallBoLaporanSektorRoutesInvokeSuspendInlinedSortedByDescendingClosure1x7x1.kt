package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.TicketItemEntity

// Orders map entries by the summed subtotal of their ticket items, highest first.
class BoLaporanSektorRoutesInstallBoLaporanSektorRoutesInvokeSuspendInlinedSortedByDescendingClosure1x7x1<T> : Comparator<T> {
    /**
     * Both arguments must be map entries holding iterables of ticket items, or the casts throw.
     */
    override fun compare(a: T, b: T): Int {
        // Passing b's total first reverses the order, so totals 30.0 and 12.5 put the 30.0 entry
        // ahead.
        return compareValues((b as Map.Entry<*, *>).value.let { i -> (i as Iterable<TicketItemEntity>).sumOf { it.subTotal.toDouble() } },
            (a as Map.Entry<*, *>).value.let { i -> (i as Iterable<TicketItemEntity>).sumOf { it.subTotal.toDouble() } })
    }
}
