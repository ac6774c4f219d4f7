/*
 * Reports whether a customer id is already taken by looking it up in the given database.
 */
package snr.keikopos.server

import snr.keikopos.db.KeikoDatabase

/** True kalau id pelanggan SUDAH dipakai. */
internal class RoutesInstallRoutesClosure8x3x54x6x3(
    private val db: KeikoDatabase
) : suspend (String) -> Boolean {
    override suspend fun invoke(id: String): Boolean =
        db.customerDao().selectById(id) != null
}
