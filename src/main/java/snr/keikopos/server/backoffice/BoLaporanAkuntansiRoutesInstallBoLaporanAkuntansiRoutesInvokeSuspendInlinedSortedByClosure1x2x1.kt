/*
 * Sorts NeracaMutasiItem values in ascending natural order of kodeAkun using compareValues.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.shared.repository.NeracaMutasiItem

class BoLaporanAkuntansiRoutesInstallBoLaporanAkuntansiRoutesInvokeSuspendInlinedSortedByClosure1x2x1 : Comparator<NeracaMutasiItem> {
    override fun compare(a: NeracaMutasiItem, b: NeracaMutasiItem) =
        compareValues(a.kodeAkun, b.kodeAkun)
}
