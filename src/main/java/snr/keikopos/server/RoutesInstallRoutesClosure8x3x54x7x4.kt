/*
 * Reports whether a customer with the given id exists in this database.
 */
package snr.keikopos.server

import snr.keikopos.db.KeikoDatabase

internal class RoutesInstallRoutesClosure8x3x54x7x4(
    private val db: KeikoDatabase
) : suspend (String) -> Boolean {

    override suspend fun invoke(id: String): Boolean =
        db.customerDao().selectById(id) != null
}
