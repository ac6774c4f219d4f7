package snr.keikopos.server.backoffice

// Sort riwayat berdasarkan nama customer tanpa membedakan huruf besar/kecil
class BoPenjualanRoutesInstallBoPenjualanRoutesInvokeSuspendInlinedSortedByClosure1x5x2<T> : Comparator<T> {
    /**
     * Both names are lowercased so that upper and lower case sort together.
     */
    override fun compare(a: T, b: T) =
        compareValues(
            (a as BoPenjualanRiwayatRow).namaCustomer.lowercase(),
            (b as BoPenjualanRiwayatRow).namaCustomer.lowercase()
        )
}
