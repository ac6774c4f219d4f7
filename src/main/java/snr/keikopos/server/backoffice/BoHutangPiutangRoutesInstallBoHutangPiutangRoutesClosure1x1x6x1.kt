/*
 * Inserts one receivable into the database as a suspendable action, with its synced flag from the
 * registry check for the email, then, if its keterangan yields a PPh 23 amount and it names a
 * sales invoice, applies a reducing deduction of that amount to the invoice head.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.applyPiutangInsertWithTriggers
import snr.keikopos.db.entities.PiutangEntity
import snr.keikopos.server.RegistryService

internal class BoHutangPiutangRoutesInstallBoHutangPiutangRoutesClosure1x1x6x1(
    private val email: String,
    private val item: PiutangEntity,
    private val versi: Long,
    private val db: KeikoDatabase,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val synced = RegistryService.isSyncedMasukHost(email)
        // Store the receivable as a live (not deleted) row with the new version
        val entity = item.copy(rowVersion = versi, isDeleted = 0, synced = synced)
        applyPiutangInsertWithTriggers(
            listOf(entity),
            piutangDao = db.piutangDao(),
            customerDao = db.customerDao(),
            jualDao = db.jualDao(),
        )
        val pph = pph23Ekstrak(item.keterangan)
        val noFaktur = item.jualId?.trim().orEmpty()
        // Amounts at or below 0.005 count as no deduction; a null or blank jualId trims to empty
        // and also skips it.
        if (pph > 0.005 && noFaktur.isNotEmpty()) {
            potongPph23JualHead(db, email, noFaktur, pph, kurangi = true)
        }
    }
}
