/*
 * Copies the database behind the given transactor into a new file at escapedPath using SQLite's
 * VACUUM INTO statement.
 */
package snr.keikopos.server.backoffice

import androidx.room.Transactor
import androidx.room.execSQL

internal class BoSnapshotRoutesInstallBoSnapshotRoutesClosure1x1(
    private val escapedPath: String
) : suspend (Transactor) -> Unit {
    override suspend fun invoke(tx: Transactor) {
        // escapedPath is placed inside a single-quoted SQL literal, so any quote in it must
        // already be doubled.
        tx.execSQL("VACUUM INTO '$escapedPath'")
    }
}
