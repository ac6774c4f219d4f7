package snr.keikopos.server

import androidx.room.useWriterConnection

import io.ktor.server.application.Application

import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import snr.keikopos.db.maintenance.pastikanIndeksSync
import snr.keikopos.db.maintenance.tulisSnapshotBuku

// Penjadwal snapshot buku: menulis checkpoint StokBukuSnapshot harian untuk
// setiap tenant yang terdaftar, bila checkpoint hari itu belum ada.
// KEIKOPOS_SNAPSHOT_BUKU_MENIT=0 → matikan.

fun Application.pasangSnapshotBukuLatar(registryService: RegistryService) {
    // A missing or non-numeric value falls back to 30; zero or negative stops the scheduler.
    val intervalMenit = System.getenv("KEIKOPOS_SNAPSHOT_BUKU_MENIT")
        ?.toIntOrNull() ?: 30 // bawaan: tiap 30 menit
    if (intervalMenit <= 0) {
        println("[SnapshotBuku] penjadwal DIMATIKAN (KEIKOPOS_SNAPSHOT_BUKU_MENIT=$intervalMenit)")
        return
    }
    launch(Dispatchers.IO) {
        println("[SnapshotBuku] penjadwal aktif: cek tiap $intervalMenit menit, putaran pertama +2 menit")
        // The first round is held back two minutes after startup instead of running immediately.
        delay(2 * 60_000L)
        while (true) {
            try {
                satuPutaranSnapshotBuku(registryService)
            } catch (e: Exception) {
                println("[SnapshotBuku] GAGAL putaran: ${e.message ?: e::class.simpleName}")
            }
            // The wait starts after a round finishes, so a slow round pushes later rounds back
            // rather than overlapping them.
            delay(intervalMenit * 60_000L)
        }
    }
}

/** Satu putaran: untuk tiap tenant, cek apakah checkpoint hari ini sudah ada,
 *  pastikan indeks tersedia, lalu tulis checkpoint bila belum ada.
 *  Tiap tenant terisolasi dalam try/catch — 1 DB rusak tak menggagalkan sisanya. */
suspend fun satuPutaranSnapshotBuku(registryService: RegistryService) {
    // ISO date text, e.g. "2024-03-05"; it must match the tanggalCheckpoint format written by
    // tulisSnapshotBuku, or the existence check never hits and a checkpoint is rewritten every
    // round. Uses the server's default time zone.
    val hariIni = LocalDate.now().toString()
    val emails = registryService.getAllTenants().mapNotNull { it.email }
    for (email in emails) {
        val db = try {
            registryService.getTenantDb(email)
        } catch (e: Exception) {
            println("[SnapshotBuku] $email dilewati: ${e.message}")
            null
        } ?: continue
        try {
            val sudahAda = db.useWriterConnection { tx ->
                var ketemu = false
                tx.usePrepared(
                    "SELECT 1 FROM StokBukuSnapshot WHERE tanggalCheckpoint = ? LIMIT 1"
                ) { stmt ->
                    stmt.bindText(1, hariIni)
                    // step() returns true only when a row exists, so one row is enough and LIMIT 1
                    // stops the scan there.
                    ketemu = stmt.step()
                }
                ketemu
            }
            if (sudahAda) {
                // Checkpoint sudah ada — tetap pastikan indeks tersedia.
                pastikanIndeksSync(db)
            } else {
                pastikanIndeksSync(db)
                val baris = tulisSnapshotBuku(db, hariIni)
                println("[SnapshotBuku] $email: checkpoint $hariIni ditulis ($baris baris)")
            }
        } catch (e: Exception) {
            println("[SnapshotBuku] $email GAGAL: ${e.message ?: e::class.simpleName}")
        }
    }
}
