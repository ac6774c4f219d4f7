/*
 * Saves one employee cash advance as a suspend closure that returns either the saved entity or an
 * error message, never both. It looks up the existing row when an id is given, rejects missing or
 * voided rows, then builds a complete new entity and upserts it.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.KasBonKaryawanEntity
import snr.keikopos.server.RegistryService

/** Baik insert (id kosong) maupun edit (id cocok). Edit menaikkan rowVersion dan mempertahankan id, noTrx, serverId serta syncError lama. */
internal class BoPenggajianRoutesInstallBoPenggajianRoutesResultClosure1x7x1(
    private val req: BoPenggajianKasBonSimpanRequest,
    private val karyawanId: String,
    private val metode: String,
    private val email: String,
    private val db: KeikoDatabase,
) : suspend () -> Pair<KasBonKaryawanEntity?, String?> {

    override suspend fun invoke(): Pair<KasBonKaryawanEntity?, String?> {
        // An absent, empty or whitespace-only id skips the lookup, so the request is treated as an
        // insert.
        val lama = req.id?.trim()?.takeIf { it.isNotEmpty() }?.let { db.kasBonDao().selectById(it) }
        // A non-blank id with no stored row is reported as an error instead of being saved as a
        // new row.
        if (req.id?.isNotBlank() == true && lama == null) return null to "Kas bon tidak ditemukan"
        // The rebuilt entity always sets isDeleted to 0, so saving a voided row would silently
        // restore it.
        if (lama != null && lama.isDeleted != 0) return null to "Kas bon sudah di-void \u2014 pulihkan dulu sebelum mengedit"
        val tanggal = req.tanggal.trim().ifBlank { penggajianHariIni() }
        // Uses the stored employee name when the request leaves it blank, or an empty string if
        // that employee is not found.
        val nama = req.namaKaryawan.trim().ifBlank { db.karyawanDao().selectById(karyawanId)?.nama ?: "" }
        // A blank metode becomes "KAS", and a blank bank or keterangan becomes null; a blank
        // userId keeps the old value.
        val baru = KasBonKaryawanEntity(
            id = lama?.id ?: "KB-${System.currentTimeMillis()}",
            noTrx = lama?.noTrx ?: nomorKasBonBaru(tanggal),
            tanggal = tanggal,
            karyawanId = karyawanId,
            namaKaryawan = nama,
            jumlah = req.jumlah,
            metodeBayar = metode.ifBlank { "KAS" },
            bank = req.bank.trim().takeIf { it.isNotBlank() },
            keterangan = req.keterangan.trim().takeIf { it.isNotBlank() },
            userId = req.userId?.trim()?.takeIf { it.isNotEmpty() } ?: lama?.userId,
            rowVersion = versiBaru(lama?.rowVersion ?: 0L),
            isDeleted = 0,
            syncedMasukHost = RegistryService.isSyncedMasukHost(email),
            serverId = lama?.serverId,
            syncError = lama?.syncError,
        )
        db.kasBonDao().upsert(baru)
        return baru to null
    }
}
