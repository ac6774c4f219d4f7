/*
 * Reports whether a supplier with the given id exists in the database fixed at construction.
 */
package snr.keikopos.server

import snr.keikopos.db.KeikoDatabase

// Cek supplier eksis.
internal class RoutesInstallRoutesClosure8x3x55x6x3(
    private val db: KeikoDatabase
) : suspend (String) -> Boolean {
    override suspend fun invoke(id: String): Boolean =
        db.supplierDao().selectById(id) != null
}
