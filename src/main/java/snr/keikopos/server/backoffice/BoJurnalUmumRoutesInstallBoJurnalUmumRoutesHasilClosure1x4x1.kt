/*
 * Saves a manual general-journal entry as a suspend closure that returns a JuSimpanHasil carrying
 * either the saved head or an error message, never throwing for rule failures. A blank request id
 * creates a new journal; any other id edits the stored one. Details come from juBangunDetails, and
 * versiTulisJurnal derives one row version from the old version and both tables' maximum versions.
 * Head and details are then all written with that shared version.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.shared.repository.versiTulisJurnal

internal class BoJurnalUmumRoutesInstallBoJurnalUmumRoutesHasilClosure1x4x1(
    private val req: BoJurnalUmumSimpanRequest,
    private val db: KeikoDatabase,
    private val hari: String,
    private val rows: List<BoJurnalUmumDetailIn>,
    private val isSynced: Int,
    private val totalDebet: Double,
    private val keterangan: String,
) : suspend () -> JuSimpanHasil {

    override suspend fun invoke(): JuSimpanHasil {
        val idKirim = req.id.trim()
        return if (idKirim.isBlank()) {
            // A new id comes from juIdBerikutnya for the given day, and it is also used as noTrx.
            val id = juIdBerikutnya(db, hari)
            val details = juBangunDetails(id, rows, isSynced)
            // A new journal has no previous version, so 0 is passed as the old version.
            val versi = versiTulisJurnal(
                rowVersiLama = 0L,
                maxVersiHead = db.jurnalHeadDao().getMaxRowVersion(),
                maxVersiDetail = db.jurnalDetailDao().getMaxRowVersion(),
            )
            // The userId falls back to "BO" when the request's userId is blank after trimming.
            val head = JurnalHeadEntity(
                id = id,
                noTrx = id,
                tanggal = juLengkapiTanggal(req.tanggal),
                jenisTrx = "Manual",
                nominal = totalDebet,
                keterangan = keterangan,
                sourceTable = "Manual",
                sourceId = "",
                isAuto = 0,
                isDeleted = 0,
                userId = req.userId.trim().ifBlank { "BO" },
                rowVersion = versi,
                isPosted = 0,
                isSynced = isSynced,
            )
            db.jurnalHeadDao().upsertHead(head)
            // Each detail is re-stamped with the head's version, so head and details carry the
            // same rowVersion.
            db.jurnalDetailDao().upsertDetails(details.map { it.copy(rowVersion = versi) })
            JuSimpanHasil(head = head)
        } else {
            val existing = db.jurnalHeadDao().selectHeadById(idKirim)
                ?: return JuSimpanHasil(error = "Jurnal $idKirim tidak ditemukan")
            val details = juBangunDetails(idKirim, rows, isSynced)

            when {
                existing.isAuto == 1 ->
                    return JuSimpanHasil(error = "Jurnal auto tidak bisa diedit")
                existing.isDeleted == 1 ->
                    return JuSimpanHasil(error = "Jurnal yang dihapus tidak bisa diedit — pulihkan dulu")
                // This stale-write check runs only when the client sends a positive version; for
                // example, request 5 against stored 7 is rejected, while request 0 skips the
                // check.
                req.rowVersion > 0L && existing.rowVersion > req.rowVersion -> return JuSimpanHasil(
                    error = "Jurnal $idKirim sudah diubah perangkat lain — muat ulang dulu",
                )
            }

            val versi = versiTulisJurnal(
                rowVersiLama = existing.rowVersion,
                maxVersiHead = db.jurnalHeadDao().getMaxRowVersion(),
                maxVersiDetail = db.jurnalDetailDao().getMaxRowVersion(),
            )
            // Detail lama ditandai terhapus dulu, lalu head dan detail baru ditulis dengan versi yang sama.
            db.jurnalDetailDao().tombstoneDetailsByHeadId(idKirim, versi)
            // copy keeps the stored id, noTrx, jenisTrx, isAuto and userId; only the date, amount,
            // description, version and sync flag change.
            val head = existing.copy(
                tanggal = juLengkapiTanggal(req.tanggal),
                nominal = totalDebet,
                keterangan = keterangan,
                rowVersion = versi,
                isSynced = isSynced,
            )
            db.jurnalHeadDao().upsertHead(head)
            db.jurnalDetailDao().upsertDetails(details.map { it.copy(rowVersion = versi) })
            JuSimpanHasil(head = head)
        }
    }
}
