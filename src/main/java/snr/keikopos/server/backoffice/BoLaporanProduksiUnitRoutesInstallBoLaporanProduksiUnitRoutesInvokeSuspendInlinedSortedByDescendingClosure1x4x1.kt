/*
 * Orders BarangUnitEntity records by umurHari of their created value against one fixed hariIni,
 * largest result first.
 */
package snr.keikopos.server.backoffice

import java.time.LocalDate
import java.util.Comparator

import kotlin.comparisons.compareValues

import snr.keikopos.db.entities.BarangUnitEntity

/** Umur terbesar (paling lama sejak dibuat) dulu. */
class BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesInvokeSuspendInlinedSortedByDescendingClosure1x4x1(
    private val hariIni: LocalDate,
) : Comparator<BarangUnitEntity> {
    /**
     * Passing b before a reverses compareValues, giving descending order.
     */
    override fun compare(a: BarangUnitEntity, b: BarangUnitEntity): Int =
        compareValues(umurHari(hariIni, b.created), umurHari(hariIni, a.created))
}
