/*
 * Sorts sale detail rows by tanggal in descending string order by comparing b with a. A null
 * tanggal counts as empty, so those rows go last.
 */
package snr.keikopos.server.backoffice

import java.util.Comparator

import snr.keikopos.db.entities.JualDetailEntity

class BoLaporanStokUnitRoutesInstallBoLaporanStokUnitRoutesInvokeSuspendLambdaInlinedSortedByDescendingClosure1x3x25x1 : Comparator<JualDetailEntity> {
    override fun compare(a: JualDetailEntity, b: JualDetailEntity): Int = compareValues(b.tanggal ?: "", a.tanggal ?: "")
}
