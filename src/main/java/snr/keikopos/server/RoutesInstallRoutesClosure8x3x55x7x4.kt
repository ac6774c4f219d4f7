/*
 * Reports whether a supplier with this id exists in the given tenant database.
 */
package snr.keikopos.server

import snr.keikopos.db.KeikoDatabase

internal class RoutesInstallRoutesClosure8x3x55x7x4(
    private val db: KeikoDatabase
) : suspend (String) -> Boolean {
    override suspend fun invoke(id: String): Boolean =
        db.supplierDao().selectById(id) != null
}
