package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase

/**
 * Hapus-lembut jurnal umum manual: hanya jurnal bukan-auto yang belum dihapus.
 * Detail ditandai terhapus dulu, lalu head, keduanya dengan versi baru yang sama.
 *
 * @return null bila hapus berhasil; selain itu pesan kesalahan.
 */
internal class BoJurnalUmumRoutesInstallBoJurnalUmumRoutesHasilClosure1x5x1(
    private val db: KeikoDatabase,
    private val noTrx: String,
) : suspend () -> String? {

    override suspend fun invoke(): String? {
        // The lookup is by noTrx, but the tombstones below are keyed by head.id.
        val head = db.jurnalHeadDao().selectHeadByNoTrx(noTrx)
            ?: return "Jurnal $noTrx tidak ditemukan"
        return when {
            head.isAuto == 1 -> "Jurnal auto tidak bisa dihapus"
            head.isDeleted == 1 -> "Jurnal $noTrx sudah dihapus"
            else -> {
                // The new version is always above the old one, even if the clock lags. For
                // example, rowVersion 2000 with a clock of 1500 gives 2001.
                val versi = maxOf(System.currentTimeMillis(), head.rowVersion + 1L)
                db.jurnalDetailDao().tombstoneDetailsByHeadId(head.id, versi)
                db.jurnalHeadDao().tombstoneHead(head.id, versi)
                null
            }
        }
    }
}
