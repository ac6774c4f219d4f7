package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase

/**
 * Looks up the highest `no_trx` with the given prefix in the tenant database.
 */
internal class BoBiayaOpsRoutesInstallBoBiayaOpsRoutesResultNoTrxClosure1x3x1x2(
    private val db: KeikoDatabase,
) : suspend (String) -> String? {
    /**
     * Returns null when the DAO finds no match for the prefix.
     */
    override suspend fun invoke(prefix: String): String? =
        db.biayaOperasionalDao().getMaxNoTrxWithPrefix(prefix)
}
