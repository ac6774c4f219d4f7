/*
 * Counts journal heads with isDeleted = 0 inside the given transaction and writes the count into
 * the shared AtomicReference, which stays unchanged if no row comes back.
 */
package snr.keikopos.server.backoffice

import androidx.room.Transactor
import androidx.sqlite.SQLiteStatement
import java.util.concurrent.atomic.AtomicReference

class BoToolsRoutesInstallBoToolsRoutesClosure1x28x1 (
    private val jumlahJurnal: AtomicReference<Int?>
    ) : suspend (Transactor) -> Unit {
    override suspend fun invoke (tx: Transactor) {
        tx.usePrepared("SELECT COUNT(*) FROM JurnalHead WHERE isDeleted = 0") { st: SQLiteStatement ->
            if (st.step()) {
                jumlahJurnal.set(st.getInt(0))
            }
        }
    }

}
