package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase

/** Ambil nomor transaksi hutang tertinggi dengan awalan yang diberikan. */
internal class BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x2x1x1(
    private val db: KeikoDatabase,
) : suspend (String) -> String? {

    /**
     * Returns null when no debt number with this prefix exists yet.
     */
    override suspend fun invoke(prefix: String): String? =
        db.hutangDao().getMaxNoTrxWithPrefix(prefix)
}
