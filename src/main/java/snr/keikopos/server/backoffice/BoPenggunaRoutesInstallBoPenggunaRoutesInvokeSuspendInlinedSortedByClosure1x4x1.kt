/*
 * Orders HakAksesEntity records by level with case ignored, so "Admin" and "admin" count as equal.
 */
package snr.keikopos.server.backoffice

import kotlin.comparisons.compareValues

import snr.keikopos.db.entities.HakAksesEntity

/**
 * Mengurutkan hak akses berdasarkan level, tanpa membedakan huruf besar/kecil.
 */
class BoPenggunaRoutesInstallBoPenggunaRoutesInvokeSuspendInlinedSortedByClosure1x4x1 : Comparator<HakAksesEntity> {
    /**
     * Both levels are lowercased before compareValues applies natural string order.
     */
    override fun compare(a: HakAksesEntity, b: HakAksesEntity): Int =
        compareValues(a.level.lowercase(), b.level.lowercase())
}
