/*
 * Sorts JurnalHeadEntity by tanggal, newest first, by passing the arguments to compareValues in
 * swapped order.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.JurnalHeadEntity

class BoJurnalUmumRoutesInstallBoJurnalUmumRoutesInvokeSuspendInlinedCompareByDescendingClosure1x2x1 :
    Comparator<JurnalHeadEntity> {
    override fun compare(a: JurnalHeadEntity, b: JurnalHeadEntity): Int =
        compareValues(b.tanggal, a.tanggal)
}
