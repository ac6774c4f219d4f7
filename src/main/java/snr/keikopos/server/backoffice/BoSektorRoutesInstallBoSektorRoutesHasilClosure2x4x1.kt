/*
 * Saves a prescription header and its item lines from a back-office request, either creating a new
 * prescription or updating an existing one. The header is upserted first, then the item lines, and
 * all of them share one noResep and one row version. Old lines missing from the request are
 * soft-deleted under that same version. The result pairs the saved header with null, or null with
 * an error message.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.nomorResepBerikutnya
import snr.keikopos.db.entities.ResepDetailEntity
import snr.keikopos.db.entities.ResepHeadEntity
import snr.keikopos.server.RegistryService

/**
 * Simpan resep, INSERT ATAU UPDATE, dengan pembersihan data. Field head yang kosong memakai nilai
 * lama, field detail yang kosong jadi null. Detail lama yang tidak dikirim lagi ditandai soft delete.
 * Ditolak kalau resepnya sudah di-void.
 */
internal class BoSektorRoutesInstallBoSektorRoutesHasilClosure2x4x1(
    private val req: BoSektorResepSimpanRequest,
    private val db: KeikoDatabase,
    private val versiSekarang: Long,
    private val email: String
) : suspend () -> Pair<ResepHeadEntity?, String?> {

    override suspend fun invoke(): Pair<ResepHeadEntity?, String?> {
        val idDibawa = req.id?.trim()?.ifEmpty { null }
        val lama = idDibawa?.let { db.resepHeadDao().selectById(it) }
        if (!req.id.isNullOrBlank() && lama == null) return null to "Resep tidak ditemukan"
        if (lama != null && lama.isDeleted != 0) {
            return null to "Resep sudah di-void — pulihkan dulu sebelum mengedit"
        }

        // An existing prescription always keeps its number. A new one uses the cleaned request
        // number, or a number from nomorResepBerikutnya based on sektorHariIni() with its dashes
        // removed.
        val noResepFinal = lama?.noResep ?: sektorBersih(req.noResep).ifEmpty {
            nomorResepBerikutnya(db.resepHeadDao(), sektorHariIni().replace("-", ""))
        }
        // The version must move past both the current version and the row's old version. For
        // example, versiSekarang 10 with an old rowVersion of 12 gives 13, while versiSekarang 20
        // gives 20.
        val versiBaru = maxOf(versiSekarang, (lama?.rowVersion ?: 0L) + 1L)
        val synced = RegistryService.isSyncedMasukHost(email)

        // iter and maxIter are taken straight from the request. serverId and syncError are carried
        // over from the old row, and isDeleted is reset to 0.
        val head = ResepHeadEntity(
            id = lama?.id ?: sektorUuid(),
            noResep = noResepFinal,
            tglResep = sektorBersih(req.tglResep).ifBlank { lama?.tglResep ?: sektorSekarang() },
            namaDokter = sektorBersih(req.namaDokter).ifBlank { lama?.namaDokter },
            sipDokter = sektorBersih(req.sipDokter).ifBlank { lama?.sipDokter },
            alamatDokter = sektorBersih(req.alamatDokter).ifBlank { lama?.alamatDokter },
            namaPasien = sektorBersih(req.namaPasien).ifBlank { lama?.namaPasien },
            umurPasien = sektorBersih(req.umurPasien).ifBlank { lama?.umurPasien },
            alamatPasien = sektorBersih(req.alamatPasien).ifBlank { lama?.alamatPasien },
            teleponPasien = sektorBersih(req.teleponPasien).ifBlank { lama?.teleponPasien },
            status = sektorBersih(req.status).ifBlank { lama?.status ?: "AKTIF" },
            iter = req.iter,
            maxIter = req.maxIter,
            noTrxJual = sektorBersih(req.noTrxJual).ifBlank { lama?.noTrxJual },
            keterangan = sektorBersih(req.keterangan).ifBlank { lama?.keterangan },
            userId = sektorBersih(req.userId).ifBlank { lama?.userId ?: "BO" },
            rowVersion = versiBaru,
            isDeleted = 0,
            isSynced = synced,
            serverId = lama?.serverId,
            syncError = lama?.syncError
        )
        db.resepHeadDao().upsert(head)

        // A non-zero idx is kept and zero falls back to the list position, so sent idx values 0,
        // 0, 5 become 0, 1, 5. Negative quantities are clamped to 0.0.
        val detail = req.items.mapIndexed { i, it ->
            ResepDetailEntity(
                id = it.id?.trim()?.ifEmpty { null } ?: sektorUuid(),
                noResep = noResepFinal,
                idx = if (it.idx != 0) it.idx else i,
                kodeBarang = sektorBersih(it.kodeBarang),
                namaBarang = sektorBersih(it.namaBarang).ifBlank { null },
                qtyResep = it.qtyResep.coerceAtLeast(0.0),
                qtyDilayani = it.qtyDilayani.coerceAtLeast(0.0),
                satuan = sektorBersih(it.satuan).ifBlank { null },
                frekuensi = sektorBersih(it.frekuensi).ifBlank { null },
                dosisPerMinum = sektorBersih(it.dosisPerMinum).ifBlank { null },
                waktuMinum = sektorBersih(it.waktuMinum).ifBlank { null },
                keteranganMinum = sektorBersih(it.keteranganMinum).ifBlank { null },
                noBatch = sektorBersih(it.noBatch).ifBlank { null },
                tglExpired = sektorBersih(it.tglExpired).ifBlank { null },
                rowVersion = versiBaru,
                isDeleted = 0,
                isSynced = synced
            )
        }
        val idBaru = detail.map { it.id }.toSet()
        // These are the rows from selectAfter(0L) that belong to this prescription number.
        val detailLama = db.resepDetailDao().selectAfter(0L).filter { it.noResep == noResepFinal }
        // Rows that are already soft-deleted are skipped, so they keep their old version.
        val dihapus = detailLama.filter { it.id !in idBaru && it.isDeleted == 0 }
        dihapus.forEach {
            db.resepDetailDao().upsert(it.copy(rowVersion = versiBaru, isDeleted = 1, isSynced = synced))
        }
        // If the request has no items, nothing is upserted here, and every live old line has
        // already been soft-deleted above.
        if (detail.isNotEmpty()) db.resepDetailDao().upsert(detail)
        return head to null
    }
}
