/*
 * Undoes a deletion of a service ticket inside a caller's transaction: it writes a copy of the
 * ticket with the deleted flag cleared, then restores the ticket's items under the same row
 * version.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ServiceTicketEntity

/**
 * Restores a service ticket and its items with the given row version.
 */
internal class BoSektorRoutesInstallBoSektorRoutesClosure1x6x1(
    private val db: KeikoDatabase,
    private val t: ServiceTicketEntity,
    private val versi: Long,
    private val isSynced: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val serviceTicketDao = db.serviceTicketDao()
        // The ticket and its items get the same versi value, so both carry one version for this
        // restore.
        val copy = t.copy(rowVersion = versi, isDeleted = 0, isSynced = isSynced)
        serviceTicketDao.upsert(copy)
        val ticketItemDao = db.ticketItemDao()
        ticketItemDao.restoreByNoTicket(t.noTicket, versi)
    }
}
