/*
 * Orders production material-use records ascending by their tanggal string; a null tanggal counts
 * as empty, so those records sort first.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.ProductionMaterialUseEntity

class BoLaporanStokUnitRoutesInstallBoLaporanStokUnitRoutesInvokeSuspendInlinedSortedByClosure1x1x1 :
    Comparator<ProductionMaterialUseEntity> {
    override fun compare(a: ProductionMaterialUseEntity, b: ProductionMaterialUseEntity) = compareValues(a.tanggal ?: "", b.tanggal ?: "")
}
