/*
 * Orders EDC entries by account number, ignoring letter case, so values that differ only in case
 * sort together.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.EDCEntity

class BoIdentitasRoutesInstallBoIdentitasRoutesInvokeSuspendInlinedSortedByClosure1x3x1 : Comparator<EDCEntity> {
    override fun compare(a: EDCEntity, b: EDCEntity): Int {
        return compareValues(
            a.noAccount.lowercase(),
            b.noAccount.lowercase()
        )
    }
}
