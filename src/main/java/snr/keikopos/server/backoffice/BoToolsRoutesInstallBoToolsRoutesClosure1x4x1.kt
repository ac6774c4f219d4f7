package snr.keikopos.server.backoffice

import androidx.room.Transactor
import java.util.concurrent.atomic.AtomicReference

internal class BoToolsRoutesInstallBoToolsRoutesClosure1x4x1(
    private val hitung: MutableList<BoTableCount>,
    private val userVersion: AtomicReference<Int?>,
    private val quickCheck: AtomicReference<String?>,
) : suspend (Transactor) -> Unit {
    override suspend operator fun invoke(tx: Transactor) {
        tx.usePrepared("PRAGMA user_version") { st -> if (st.step()) userVersion.set(st.getInt(0)) }
        tx.usePrepared("PRAGMA quick_check") { st -> if (st.step()) quickCheck.set(st.getText(0)) }
        for (tabel in TABEL_DIHITUNG) {
            var n = 0
            // If the query yields no row, the count stays 0; the table name is interpolated
            // directly into the SQL.
            tx.usePrepared("SELECT COUNT(*) FROM $tabel") { st -> if (st.step()) n = st.getInt(0) }
            hitung += BoTableCount(tabel, n)
        }
    }
}
