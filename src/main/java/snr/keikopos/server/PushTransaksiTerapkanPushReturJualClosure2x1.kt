/*
 * Applies a client-pushed sales-return transaction as a transaction block. The head is always
 * upserted with the base row version and the incoming sync flag. The details are then either
 * cleared through the helper (a newly deleted head), left as they are (a push with no details), or
 * replaced. The old head and details are read before the head write, so the comparisons see the
 * prior state.
 */
package snr.keikopos.server

import androidx.room.TransactionScope
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.kirimanTanpaRincian
import snr.keikopos.db.dao.upsertReturJualDetailsWithTriggers
import snr.keikopos.models.ReturJualTransactionDto
import snr.keikopos.models.toEntity

/** Simpan head + rincian retur jual kiriman klien; abaikan kiriman tanpa rincian; tombstone ikut. */
internal class PushTransaksiTerapkanPushReturJualClosure2x1(
    private val dto: ReturJualTransactionDto,
    private val versiDasar: Long,
    private val isSyncedMasuk: Int,
    private val db: KeikoDatabase,
) : suspend (TransactionScope<Unit>) -> Unit {

    override suspend fun invoke(scope: TransactionScope<Unit>) {
        val headBaru = dto.head.toEntity().copy(
            rowVersion = versiDasar, isSynced = isSyncedMasuk,
        )
        val dao = db.returJualDao()
        val headLama = dao.selectHeadByNoTrx(headBaru.noTrx)
        val sebelumnya = dao.selectDetailsByNoTrx(headBaru.noTrx)

        dao.upsertHead(headBaru)

        if (headBaru.isDeleted == 1) {
            // Tombstone: kalau baru berubah jadi terhapus, rincian ikut dikosongkan
            if (headLama == null || headLama.isDeleted == 0) {
                upsertReturJualDetailsWithTriggers(
                    newList = emptyList(), existingList = sebelumnya,
                    dao = dao, stockDao = db.stockDao(), barangDao = db.barangDao(),
                )
            }
            return
        }

        if (kirimanTanpaRincian(dto.details.size, sebelumnya.size)) {
            // Kiriman tanpa rincian tidak boleh mengosongkan rincian yang dipegang server
            println("[PushReturJual] kiriman tanpa rincian diabaikan: ${headBaru.noTrx} (server memegang ${sebelumnya.size} baris)")
            return
        }

        // Soft-delete rincian yang hilang
        val idBaru = dto.details.map { it.id }.toHashSet()
        // Pushed details take versions versiDasar+1 through versiDasar+n, so dropped rows are
        // numbered after them but never below their old version plus one. With versiDasar 10, two
        // pushed rows, and a dropped row at version 20, the result is max(13, 21) = 21.
        val dibuang = sebelumnya.filter { it.id !in idBaru }.mapIndexed { idx, lama ->
            lama.copy(isDeleted = 1, isDirty = 1, rowVersion = maxOf(versiDasar + 1 + dto.details.size + idx, lama.rowVersion + 1))
        }
        if (dibuang.isNotEmpty()) dao.upsertDetails(dibuang)

        // Pushed detail i gets version versiDasar+1+i. existingList is the snapshot taken before
        // the soft-deletes above.
        upsertReturJualDetailsWithTriggers(
            newList = dto.details.mapIndexed { i, d ->
                d.toEntity().copy(rowVersion = versiDasar + 1 + i)
            },
            existingList = sebelumnya,
            dao = dao, stockDao = db.stockDao(), barangDao = db.barangDao(),
        )
    }
}
