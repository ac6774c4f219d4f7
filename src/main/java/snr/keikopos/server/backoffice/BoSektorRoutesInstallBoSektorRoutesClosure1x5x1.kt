/*
 * Runs as a suspend function object that rewrites one service ticket and all its items, giving
 * each the supplied version and sync value.
 */
package snr.keikopos.server.backoffice

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ServiceTicketEntity

// Stores the ticket and each of its items again with the given version and sync flag.
internal class BoSektorRoutesInstallBoSektorRoutesClosure1x5x1(
    private val db: KeikoDatabase,
    private val t: ServiceTicketEntity,
    private val versi: Long,
    private val isSynced: Int,
) : suspend () -> Unit {

    override suspend fun invoke() {
        val ticketDao = db.serviceTicketDao()

        // The ticket's isDeleted field is set to 1.
        ticketDao.upsert(
            t.copy(
                rowVersion = versi,
                isDeleted = 1,
                isSynced = isSynced,
            )
        )

        val ticketItemDao = db.ticketItemDao()
        // Items are found by the ticket's noTicket and each gets status 1; with no items, only the
        // ticket row changes.
        ticketItemDao.selectByTicket(t.noTicket).forEach { ti ->
            db.ticketItemDao().upsert(ti.copy(
                version = versi,
                status = 1,
                synced = isSynced
            ))
        }
    }
}
