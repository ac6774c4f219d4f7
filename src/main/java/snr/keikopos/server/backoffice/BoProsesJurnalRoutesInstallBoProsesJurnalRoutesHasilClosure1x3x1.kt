/*
 * Applies a replayed list of journal heads and their details to the local database, then
 * tombstones stale automatic batch journals for the affected dates. Each pair gets a write
 * version, and only pairs that pass the version check are upserted with it. Written head ids are
 * grouped by date, so the second pass knows which auto heads were not rewritten. The returned
 * counts are written pairs, skipped pairs and cleaned dates.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.shared.repository.bolehTerapkanJurnal
import snr.keikopos.shared.repository.versiTulisJurnal

/**
 * Menulis jurnal hasil replay ke database lokal, lalu menandai hapus jurnal
 * otomatis "BATCH_<tanggal>" yang tidak ikut ditulis ulang pada tanggal itu.
 * Hasil: (diproses, dilewati, tanggalDibersihkan).
 */
internal class BoProsesJurnalRoutesInstallBoProsesJurnalRoutesHasilClosure1x3x1(
    private val bersih: List<Pair<JurnalHeadEntity, List<JurnalDetailEntity>>>,
    private val db: KeikoDatabase,
    private val isSynced: Int
) : suspend () -> Triple<Int, Int, Int> {

    override suspend fun invoke(): Triple<Int, Int, Int> {
        var diproses = 0
        var dilewati = 0
        // The key is the first ten characters of tanggal, and the value is the set of head ids
        // written on that date; dates with no written head are never cleaned.
        val ditulisPerTanggal = mutableMapOf<String, MutableSet<String>>()

        for ((head, details) in bersih) {
            val lokal = db.jurnalHeadDao().selectHeadById(head.id)
            // The version is derived from the incoming row version and the current maximum
            // versions of both tables, read fresh for each pair, so earlier writes in this loop
            // count.
            val versiTulis = versiTulisJurnal(
                rowVersiLama = head.rowVersion,
                maxVersiHead = db.jurnalHeadDao().getMaxRowVersion(),
                maxVersiDetail = db.jurnalDetailDao().getMaxRowVersion()
            )
            // The local version is null when no local head has this id.
            if (!bolehTerapkanJurnal(versiTulis, lokal?.rowVersion)) {
                dilewati++
                continue
            }
            db.jurnalHeadDao().upsertHead(head.copy(rowVersion = versiTulis))
            db.jurnalDetailDao().upsertDetails(
                details.map { it.copy(rowVersion = versiTulis, isSynced = isSynced) }
            )
            diproses++
            ditulisPerTanggal.getOrPut(head.tanggal.take(10)) { mutableSetOf() }.add(head.id)
        }

        var tanggalDibersihkan = 0
        for ((hari, ditulis) in ditulisPerTanggal) {
            val sourceId = "BATCH_$hari"
            val sisa = db.jurnalHeadDao().selectRiwayatHeadList()
                .filter {
                    it.isAuto == 1 && it.sourceId == sourceId &&
                        it.isDeleted == 0 && it.id !in ditulis
                }
                .map { it.id }
            if (sisa.isNotEmpty()) {
                // Taking the larger value keeps the tombstone version above every head version,
                // e.g. a clock of 4000 and a max of 5000 give 5001.
                val versiBersih = maxOf(
                    System.currentTimeMillis(),
                    (db.jurnalHeadDao().getMaxRowVersion() ?: 0L) + 1L
                )
                for (id in sisa) {
                    db.jurnalDetailDao().tombstoneDetailsByHeadId(id, versiBersih)
                    db.jurnalHeadDao().tombstoneHead(id, versiBersih)
                }
                // This counts dates, not tombstoned heads.
                tanggalDibersihkan++
            }
        }

        return Triple(diproses, dilewati, tanggalDibersihkan)
    }
}
