/*
 * Adapts the DAO lookup for the highest transaction number with a prefix to the function shape
 * nomorBiayaBerikutnya expects.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase

internal class BoBiayaOpsRoutesInstallBoBiayaOpsRoutesClosure1x1x1(
    private val db: KeikoDatabase,
) : suspend (String) -> String? {

    override suspend fun invoke(prefix: String): String? {
        val max = db.biayaOperasionalDao().getMaxNoTrxWithPrefix(prefix)
        return max
    }
}
