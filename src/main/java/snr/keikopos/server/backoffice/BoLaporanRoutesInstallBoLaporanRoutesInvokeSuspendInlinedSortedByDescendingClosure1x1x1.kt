package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues
import snr.keikopos.db.entities.JualHeadEntity

/** Terbaru dulu: urut `tanggal` DESC (string ISO `yyyy-MM-dd HH:mm:ss` sudah lexico-ordered). */
class BoLaporanRoutesInstallBoLaporanRoutesInvokeSuspendInlinedSortedByDescendingClosure1x1x1 : Comparator<JualHeadEntity> {
    /**
     * A null date sorts as an empty string, so such heads come last.
     */
    override fun compare(a: JualHeadEntity, b: JualHeadEntity): Int =
        compareValues(b.tanggal.orEmpty(), a.tanggal.orEmpty())
}
