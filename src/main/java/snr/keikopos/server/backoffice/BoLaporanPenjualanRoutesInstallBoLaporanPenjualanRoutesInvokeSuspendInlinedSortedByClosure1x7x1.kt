package snr.keikopos.server.backoffice

// Orders supplier groups by lowercase group name; a blank supplier code sorts last
internal class BoLaporanPenjualanRoutesInstallBoLaporanPenjualanRoutesInvokeSuspendInlinedSortedByClosure1x7x1<T>(
    private val namaSupplier: Map<String, String>
) : Comparator<Pair<String, T>> {
    override fun compare(o1: Pair<String, T>, o2: Pair<String, T>): Int {
        // "zzzz" sorts after any lowercase name, so blank-supplier groups come last.
        val n1 = if (o1.first.isBlank()) "zzzz"
                 else namaSupplier.namaGrupSup(o1.first).lowercase()
        val n2 = if (o2.first.isBlank()) "zzzz"
                 else namaSupplier.namaGrupSup(o2.first).lowercase()
        // Equal names return zero, keeping their relative order in a stable sort.
        return compareValues(n1, n2)
    }
}
