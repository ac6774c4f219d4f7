package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.applyPiutangDeleteWithTriggers
import snr.keikopos.db.entities.PiutangEntity
import snr.keikopos.server.RegistryService

/**
 * Marks a receivable as deleted (tombstone) and, when its note carries a PPh 23 amount
 * and it is linked to an invoice, applies the PPh 23 cut to that sales head.
 */
internal class BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x1x5x1(
    private val email: String,
    private val item: PiutangEntity,
    private val versi: Long,
    private val db: KeikoDatabase
) : suspend () -> Unit {

    override suspend fun invoke() {
        val localKanonical = RegistryService.isSyncedMasukHost(email)
        // The deletion is written as a copy with the new version, deleted = 1 and the host sync
        // flag, so the row stays as a tombstone rather than being removed.
        applyPiutangDeleteWithTriggers(
            items = listOf(item.copy(rowVersion = versi, isDeleted = 1, synced = localKanonical)),
            piutangDao = db.piutangDao(),
            customerDao = db.customerDao(),
            jualDao = db.jualDao()
        )
        // Reads the original note, since the tombstone copy keeps the same text.
        val pphEkstrak = pph23Ekstrak(item.keterangan)
        val noFakturBersih = item.jualId?.trim().orEmpty()
        // The 0.005 floor drops zero and sub-cent rounding leftovers, so only a real PPh 23 amount
        // triggers the cut; a blank or missing invoice number also skips it.
        if (pphEkstrak > 0.005 && noFakturBersih.isNotEmpty()) {
            potongPph23JualHead(db, email, noFakturBersih, pphEkstrak, kurangi = false)
        }
    }
}
