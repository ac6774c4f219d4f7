/*
 * Orders batch stock entities by expiry string in ascending lexical order, treating a null expiry
 * as empty so it sorts first.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.entities.BatchStockEntity

class BoLaporanProduksiUnitRoutesInstallBoLaporanProduksiUnitRoutesInvokeSuspendLambdaInlinedSortedByClosure1x1x11x1 : Comparator<BatchStockEntity> {
    override fun compare(a: BatchStockEntity, b: BatchStockEntity): Int = (a.tglExpired ?: "").compareTo(b.tglExpired ?: "")
}
