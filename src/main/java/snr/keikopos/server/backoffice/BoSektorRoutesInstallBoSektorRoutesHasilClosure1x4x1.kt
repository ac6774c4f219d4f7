/*
 * Saves a service ticket and its line items from a save request, either editing an existing ticket
 * or creating a new one, and returns the stored ticket or an error message. It checks the request
 * against the stored ticket, builds item and ticket entities that share one row version and sync
 * flag, upserts the ticket, soft-deletes stored items missing from the request, and then upserts
 * the items.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ServiceTicketEntity
import snr.keikopos.db.entities.TicketItemEntity
import snr.keikopos.server.RegistryService

internal class BoSektorRoutesInstallBoSektorRoutesHasilClosure1x4x1(
    private val req: BoSektorServisSimpanRequest,
    private val db: KeikoDatabase,
    private val versiSekarang: Long,
    private val email: String
) : suspend () -> Pair<ServiceTicketEntity?, String?> {

    override suspend fun invoke(): Pair<ServiceTicketEntity?, String?> {
        val ticketDao = db.serviceTicketDao()
        val itemDao = db.ticketItemDao()
        // A blank or absent id means a new ticket; only a non-blank id triggers the lookup.
        val existing = req.id?.trim()?.takeIf { it.isNotEmpty() }?.let { ticketDao.selectById(it) }
        // An id that was sent but not found is rejected rather than saved as a new ticket.
        if (!req.id.isNullOrBlank() && existing == null) return null to "Tiket servis tidak ditemukan"
        if (existing != null && existing.isDeleted != 0) return null to "Tiket servis sudah di-void — pulihkan dulu sebelum mengedit"
        // An existing ticket keeps its number; otherwise the cleaned request number is used, and
        // if that is empty the next number comes from the DAO.
        val noTicket = existing?.noTicket
            ?: sektorBersih(req.noTicket).ifEmpty { nomorTiketBerikutnya(ticketDao) }
        if (noTicket.isBlank()) return null to "Nomor tiket tidak boleh kosong"

        // With versiSekarang 5, an existing rowVersion of 7 gives 8, while a new ticket gets
        // max(5, 1) = 5.
        val rowVersion = maxOf(versiSekarang, (existing?.rowVersion ?: 0L) + 1L)
        val isSynced = RegistryService.isSyncedMasukHost(email)
        // Negative qty or harga is clamped to 0, and an urutan of 0 falls back to the list index.
        val itemEntities = req.items.mapIndexed { idx, item ->
            val qty = item.qty.coerceAtLeast(0.0)
            val harga = item.harga.coerceAtLeast(0.0)
            TicketItemEntity(
                id = item.id?.trim()?.takeIf { it.isNotEmpty() } ?: sektorUuid(),
                noTicket = noTicket,
                urutan = if (item.urutan != 0) item.urutan else idx,
                tipeItem = sektorBersih(item.tipeItem).ifBlank { "KOMPONEN" },
                kodeBarang = sektorBersih(item.kodeBarang).takeIf { it.isNotBlank() },
                varianId = sektorBersih(item.varianId).takeIf { it.isNotBlank() },
                unitId = sektorBersih(item.unitId).takeIf { it.isNotBlank() },
                noBatch = sektorBersih(item.noBatch).takeIf { it.isNotBlank() },
                namaItem = sektorBersih(item.namaItem).takeIf { it.isNotBlank() },
                qty = qty,
                harga = harga,
                subTotal = qty * harga,
                mekanikId = sektorBersih(item.mekanikId).takeIf { it.isNotBlank() },
                rowVersion = rowVersion,
                isDeleted = 0,
                isSynced = isSynced
            )
        }
        // Only KOMPONEN and JASA items count toward the totals. For example, KOMPONEN 2 × 5000
        // plus JASA 1 × 20000 gives a part total of 10000, a service total of 20000 and a final
        // estimate of 30000.
        val totalPart = itemEntities.filter { it.tipeItem == "KOMPONEN" }.sumOf { it.subTotal }
        val totalJasa = itemEntities.filter { it.tipeItem == "JASA" }.sumOf { it.subTotal }
        // Blank request fields keep the stored value; noTrx, serverId and syncError are always
        // taken from the existing ticket.
        val ticket = ServiceTicketEntity(
            id = existing?.id ?: sektorUuid(),
            noTicket = noTicket,
            deviceId = sektorBersih(req.deviceId).takeIf { it.isNotBlank() } ?: existing?.deviceId,
            status = sektorBersih(req.status).ifBlank { existing?.status ?: "DITERIMA" },
            estimasiBiaya = req.estimasiBiaya ?: existing?.estimasiBiaya,
            estimasiSelesai = sektorBersih(req.estimasiSelesai).takeIf { it.isNotBlank() } ?: existing?.estimasiSelesai,
            totalNominalPart = totalPart,
            totalNominalJasa = totalJasa,
            totalEstimasiAkhir = totalPart + totalJasa,
            teknisi = sektorBersih(req.teknisi).takeIf { it.isNotBlank() } ?: existing?.teknisi,
            catatan = sektorBersih(req.catatan).takeIf { it.isNotBlank() } ?: existing?.catatan,
            tglMasuk = sektorBersih(req.tglMasuk).ifBlank { existing?.tglMasuk ?: sektorSekarang() },
            tglSelesai = sektorBersih(req.tglSelesai).takeIf { it.isNotBlank() } ?: existing?.tglSelesai,
            noTrx = existing?.noTrx,
            mekanikId = sektorBersih(req.mekanikId).takeIf { it.isNotBlank() } ?: existing?.mekanikId,
            rowVersion = rowVersion,
            isDeleted = 0,
            isSynced = isSynced,
            serverId = existing?.serverId,
            syncError = existing?.syncError
        )
        ticketDao.upsert(ticket)
        // Voided items are included, but the filter below touches only active ones, so rows that
        // are already deleted keep their version.
        val activeLama = itemDao.selectByTicketTermasukVoid(noTicket)
        val idBaru = itemEntities.map { it.id }.toSet()
        // Stored items no longer present in the request are soft-deleted
        activeLama.filter { it.id !in idBaru && it.isDeleted == 0 }.forEach { lama ->
            itemDao.upsert(lama.copy(rowVersion = rowVersion, isDeleted = 1, isSynced = isSynced))
        }
        // An empty item list skips the bulk upsert, so all remaining active items have just been
        // soft-deleted.
        if (itemEntities.isNotEmpty()) itemDao.upsertAll(itemEntities)
        // On success the error slot is null, and every failure path above returns a null ticket
        // with a message instead.
        return ticket to null
    }
}
