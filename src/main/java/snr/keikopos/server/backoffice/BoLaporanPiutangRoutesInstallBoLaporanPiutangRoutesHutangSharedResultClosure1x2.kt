/*
 * Singleton (Double) -> String function object that passes each value straight to fmtRep.
 */
package snr.keikopos.server.backoffice

internal object BoLaporanPiutangRoutesInstallBoLaporanPiutangRoutesHutangSharedResultClosure1x2 : (Double) -> String {
    override fun invoke(value: Double): String = fmtRep(value)
}
