package snr.keikopos.server

import androidx.room.TransactionScope
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.kirimanTanpaRincian
import snr.keikopos.db.dao.upsertReturBeliDetailsWithTriggers
import snr.keikopos.models.ReturBeliTransactionDto
import snr.keikopos.models.toEntity

/**
 * Isi transaksi Room untuk push retur beli dari server: head dan detail ditulis, detail lama yang
 * tidak lagi dikirim ditandai soft-deleted, lalu stok disesuaikan lewat
 * upsertReturBeliDetailsWithTriggers dari perbandingan detail lama dan baru.
 */
internal class PushTransaksiTerapkanPushReturBeliClosure2x1(
    private val dto: ReturBeliTransactionDto,
    private val versiDasar: Long,
    private val isSyncedMasuk: Int,
    private val db: KeikoDatabase
) : suspend (TransactionScope<Unit>) -> Unit {

    override suspend fun invoke(scope: TransactionScope<Unit>) {
        // The incoming version and sync flag replace whatever the DTO carried, so the head stored
        // here always gets versiDasar.
        val headBaru = dto.head.toEntity()
            .copy(rowVersion = versiDasar, isSynced = isSyncedMasuk)
        val dao = db.returBeliDao()
        val headLama = dao.selectHeadByNoTrx(headBaru.noTrx)

        // Detail lama dibaca SEBELUM head/detail baru ditulis, sebagai pembanding penyesuaian stok.
        val detailLama = dao.selectDetailsByNoTrx(headBaru.noTrx)
        dao.upsertHead(headBaru)

        if (headBaru.isDeleted == 1) {
            // Idempotency: kalau head sudah soft-deleted sebelumnya (push duplikat/replay), jalur
            // stok dilewati supaya penghapusan yang sama tidak mengurangi stok dua kali.
            if (headLama == null || headLama.isDeleted == 0) {
                // An empty new list against the old details reverses the stock effect of every old
                // line.
                upsertReturBeliDetailsWithTriggers(emptyList(), detailLama, dao, db.stockDao(), db.barangDao())
            }
            return
        }

        // Kiriman tanpa rincian padahal server masih memegang baris detail diabaikan.
        if (kirimanTanpaRincian(dto.details.size, detailLama.size)) {
            println("[PushReturBeli] kiriman tanpa rincian diabaikan: ${headBaru.noTrx} (server memegang ${detailLama.size} baris)")
            // Returning here leaves the head already upserted at line 31 but leaves the details
            // and stock untouched.
            return
        }

        // Soft-delete untuk detail lama yang tidak lagi disertakan di kiriman; rowVersion-nya
        // ditaruh di atas rentang versi detail baru dan selalu naik dari versi lamanya.
        val idKiriman = dto.details.map { it.id }.toHashSet()
        // With versiDasar 10 and three details sent, the new rows take 11 to 13 and discarded rows
        // start at 14. The maxOf keeps a row's version rising even when its old version is already
        // 14 or higher.
        val detailDibuang = detailLama
            .filter { it.id !in idKiriman }
            .mapIndexed { idx, lama ->
                lama.copy(
                    isDeleted = 1, isSynced = 1,
                    rowVersion = maxOf(versiDasar + 1 + dto.details.size + idx, lama.rowVersion + 1)
                )
            }
        if (detailDibuang.isNotEmpty()) dao.upsertDetails(detailDibuang)

        val detailBaru = dto.details.map { it.toEntity() }
        // Each new detail gets its own version, versiDasar + 1 + index. This keeps them above the
        // head's versiDasar and below every discarded row.
        val detailMenimpa = detailBaru.mapIndexed { i, d ->
            d.copy(rowVersion = versiDasar + 1 + i)
        }

        // Penyesuaian stok dilakukan eksplisit dari perbandingan detail baru dan lama.
        upsertReturBeliDetailsWithTriggers(detailMenimpa, detailLama, dao, db.stockDao(), db.barangDao())
    }
}
