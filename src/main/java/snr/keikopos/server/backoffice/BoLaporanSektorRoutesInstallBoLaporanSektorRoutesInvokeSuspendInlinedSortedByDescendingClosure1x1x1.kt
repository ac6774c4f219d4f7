package snr.keikopos.server.backoffice

// Urutkan baris laporan menurun berdasarkan angka di kolom ke-6.
class BoLaporanSektorRoutesInstallBoLaporanSektorRoutesInvokeSuspendInlinedSortedByDescendingClosure1x1x1 : Comparator<List<String>> {
        override fun compare(a: List<String>, b: List<String>): Int {
            // Every row needs at least six columns; text that won't parse counts as 0 and sorts
            // last.
            val va = angkaFmt(a[5])
            val vb = angkaFmt(b[5])
            // Arguments are swapped to sort largest first.
            return vb.compareTo(va)
        }
    }
