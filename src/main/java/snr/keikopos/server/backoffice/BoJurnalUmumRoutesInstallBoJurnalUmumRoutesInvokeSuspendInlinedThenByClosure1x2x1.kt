/*
 * Wraps another comparator and breaks its ties by noTrx ascending. Entries the wrapped comparator
 * treats as equal still get a deterministic order.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.JurnalHeadEntity

class BoJurnalUmumRoutesInstallBoJurnalUmumRoutesInvokeSuspendInlinedThenByClosure1x2x1(
    private val previous: Comparator<JurnalHeadEntity>,
) : Comparator<JurnalHeadEntity> {
    override fun compare(a: JurnalHeadEntity, b: JurnalHeadEntity): Int {
        val primary = previous.compare(a, b)
        return if (primary != 0) {
            primary
        } else {
            compareValues(a.noTrx, b.noTrx)
        }
    }
}
