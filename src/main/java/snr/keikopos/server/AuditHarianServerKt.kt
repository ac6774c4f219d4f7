package snr.keikopos.server

import io.ktor.server.application.Application
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import snr.keikopos.db.maintenance.AuditNota
import snr.keikopos.db.maintenance.HitungUlangStok
import snr.keikopos.db.maintenance.auditMalam

/*
 * PENJADWAL AUDIT + PERAPIHAN HARIAN (server).
 *
 * Tiap ~KEIKOPOS_AUDIT_JAM jam (default 24), untuk SETIAP tenant terdaftar
 * (beserta host) → jalankan [AuditNota.perbaiki] (apply=true), lalu (opsional)
 * hitung ulang stok sebagai pratinjau + audit malam. Hasil ditulis ke file log
 * (default `~/keikopos/audit-harian.log`).
 *
 * - Putaran pertama: KEIKOPOS_AUDIT_AWAL_MENIT menit SETELAH BOOT (default 10);
 *   lalu berulang tiap [intervalJam].
 * - KILL-SWITCH: `KEIKOPOS_AUDIT_JAM=0` → penjadwal DIMATIKAN.
 * - `KEIKOPOS_AUDIT_STOK=0/off/mati/false` → hitung ulang stok dimatikan;
 *   nilai lain (atau kosong) → pratinjau.
 * - Waktu putaran terakhir disimpan di `audit-terakhir.txt` di samping log.
 */

/** Keputusan apakah sebuah putaran boleh jalan — jeda minimum = `intervalJam`
 *  dikurangi 5 menit (toleransi jam). */
fun sudahWaktunyaPutaran(terakhirMs: Long, sekarangMs: Long, intervalJam: Int): Boolean {
    if (intervalJam <= 0) return false
    if (terakhirMs <= 0L) return true
    // With intervalJam=24 the threshold is 24*3,600,000 - 300,000 = 86,100,000 ms, so a round that
    // wakes a few minutes early after a 24-hour delay still counts as due.
    return (sekarangMs - terakhirMs) >=
        (intervalJam * 3_600_000L - 5L * 60_000L)
}

// ---------------------------------------------------------------------------
// Install — pasang penjadwal audit harian.
// ---------------------------------------------------------------------------

fun Application.pasangAuditHarian(registryService: RegistryService, baseDir: File?) {
    // A non-numeric value falls back to 24; only a parsed value of 0 or less turns the scheduler
    // off.
    val intervalJam = System.getenv("KEIKOPOS_AUDIT_JAM")?.toIntOrNull() ?: 24
    if (intervalJam <= 0) {
        println("[Audit] penjadwal harian DIMATIKAN (KEIKOPOS_AUDIT_JAM=$intervalJam)")
        return
    }
    val awalMenit = System.getenv("KEIKOPOS_AUDIT_AWAL_MENIT")?.toIntOrNull() ?: 10
    val logFile = File(
        System.getenv("KEIKOPOS_AUDIT_LOG")
            ?: File(baseDir ?: File(System.getProperty("user.home"), "keikopos"), "audit-harian.log")
                .absolutePath
    )
    val modeStok = modeStokAudit(System.getenv("KEIKOPOS_AUDIT_STOK"))
    val stokAktif = modeStok != ModeStokAudit.MATI
    // The marker sits next to the log; a log path with no parent directory puts it in the working
    // directory.
    val penanda = File(logFile.parentFile ?: File("."), "audit-terakhir.txt")

    // Runs on the IO dispatcher because every step blocks on file and DB access.
    launch(Dispatchers.IO) {
        val stokTeks = when (modeStok) {
            ModeStokAudit.MATI -> "MATI"
            ModeStokAudit.PRATINJAU ->
                "PRATINJAU (tidak pernah menulis; koreksi hanya manual oleh operator)"
            ModeStokAudit.TERAPKAN ->
                "PRATINJAU (TERAPKAN sudah dimatikan permanen)"
        }
        println(
            "[Audit] penjadwal aktif: tiap $intervalJam jam, putaran pertama +$awalMenit " +
                "menit, hitung ulang stok=$stokTeks"
        )
        // A negative start delay is clamped to 0, so the first round begins immediately.
        delay(awalMenit.coerceAtLeast(0).toLong() * 60_000L)
        while (true) {
            val sekarang = System.currentTimeMillis()
            // The marker file is re-read every loop, so a round recorded before a restart still
            // counts and a restart within the interval does not trigger an extra round.
            if (sudahWaktunyaPutaran(bacaPenandaMs(penanda), sekarang, intervalJam)) {
                try {
                    // The scheduler always passes terapkanStok=false, so stock recount here only
                    // ever runs as a preview, whatever mode the env value maps to.
                    satuPutaran(registryService, logFile, stokAktif, false)
                } catch (e: Exception) {
                    // Jembatan: putaran gagal tidak boleh membunuh penjadwal.
                    tulis(logFile, "GAGAL putaran audit: ${e.message ?: e::class.simpleName}")
                }
                // The marker is written after success and after failure alike, so a failing round
                // is not retried sooner than the next interval.
                tulisPenandaMs(penanda, System.currentTimeMillis())
            } else {
                println("[Audit] putaran dilewati: belum $intervalJam jam sejak putaran terakhir")
            }
            // The sleep is a full interval regardless of whether the round ran or was skipped; the
            // 5-minute tolerance in sudahWaktunyaPutaran keeps this drift from skipping every
            // other round.
            delay(intervalJam.toLong() * 3_600_000L)
        }
    }
}

/** Nilai env → mode. `0`/`off`/`mati`/`false` → MATI; nilai lain (termasuk
 *  kosong atau tidak diisi) → PRATINJAU. */
fun modeStokAudit(nilai: String?): ModeStokAudit = when (nilai?.trim()?.lowercase()) {
    // null and blank are listed separately only to document the default; they give the same result
    // as the else branch.
    null, "" -> ModeStokAudit.PRATINJAU // default: pratinjau
    "0", "off", "mati", "false" -> ModeStokAudit.MATI
    else -> ModeStokAudit.PRATINJAU
}

// ---------------------------------------------------------------------------
// SATU PUTARAN — per tenant: stamp + perapihan nota →
// (opsional) hitung ulang stok + audit malam → log.
// ---------------------------------------------------------------------------

suspend fun satuPutaran(
    registryService: RegistryService,
    logFile: File,
    hitungUlangStok: Boolean = true,
    terapkanStok: Boolean = true
) {
    // Host ikut diaudit + nama tenant di LOG tidak di-lowercase (duplikat
    // dibandingkan case-insensitive, nama asli registry yang dipakai).
    val emailRegistry = registryService.getAllTenants().mapNotNull { it.email }
    // Registry tenants come first and the host last; the host is skipped if the registry already
    // holds the same email in any letter case.
    val daftar = daftarTenantAudit(emailRegistry, RegistryService.hostTenantEmail)
    var totalStamp = 0
    var totalNota = 0
    var totalStokBerubah = 0
    for (email in daftar) {
        val db = try {
            registryService.getTenantDb(email)
        } catch (e: Exception) {
            tulis(logFile, "$email GAGAL buka DB: ${e.message}")
            // A tenant whose DB fails to open is logged and skipped; a null DB is skipped
            // silently, and neither stops the other tenants.
            continue
        } ?: continue

        // Runs with apply=true; an exception here is logged and only this tenant is skipped.
        val h = try {
            AuditNota.perbaiki(db, apply = true)
        } catch (e: Exception) {
            tulis(logFile, "$email GAGAL perapihan nota: ${e.message ?: e::class.simpleName}")
            continue
        }
        totalStamp += h.rincianDistempel
        totalNota += h.notaDiskonDirapikan
        val tanda = if (h.sesudah.perluPerhatian) "PERHATIAN" else "ok"
        tulis(
            logFile,
            "$email [$tanda] stamp=${h.rincianDistempel} nota=${h.notaDiskonDirapikan} " +
                "rp=${h.diskonDirapikanRupiah} | ${h.sesudah.ringkasSatuBaris()}"
        )

        if (hitungUlangStok) {
            try {
                val s = HitungUlangStok.hitungUlangStokDariDokumen(
                    db, applyPerubahan = terapkanStok
                )
                totalStokBerubah += s.berubah
                val label = when {
                    terapkanStok -> "[STOK]"
                    else -> "[STOK-PRATINJAU]"
                }
                tulis(
                    logFile,
                    "$email $label berubah=${s.berubah} jangkar=${s.berjangkarOpname} " +
                        "tetap=${s.stokTetap} negatif=${s.negatifHasilHitung} epoch=${s.epoch}"
                )
                // Contoh perubahan (maks. 5) hanya ditulis pada mode pratinjau.
                if (!terapkanStok && s.contohPerubahan.isNotEmpty()) {
                    tulis(
                        logFile,
                        "$email [STOK-PRATINJAU] contoh: " +
                            s.contohPerubahan.take(5).joinToString("; ") { c ->
                                "${c.kode}/${c.lokasi} ${c.stokLama}→${c.stokBaru} (${c.jangkar})"
                            }
                    )
                }
            } catch (e: Exception) {
                tulis(logFile, "$email ${if (terapkanStok) "[STOK]" else "[STOK-PRATINJAU]"} GAGAL: ${e.message ?: e::class.simpleName}")
            }

            // Audit malam: hanya temuan yang menyimpang yang ditulis ke log.
            // Kegagalannya tidak menggagalkan putaran.
            try {
                // The audit runs only when stock recount is enabled, and its exceptions are caught
                // per tenant like the recount's.
                val a = auditMalam(db, email, true, false)
                a.temuan.filter { it.menyimpang > 0 }.forEach { x ->
                    tulis(
                        logFile,
                        "$email [AUDIT] ${x.kategori}=${x.menyimpang}" +
                            (if (x.diperbaiki) " (dikoreksi)" else " (laporan)") +
                            " |selisih|=${x.totalSelisih}" +
                            (if (x.contoh.isNotEmpty()) " contoh: " + x.contoh.take(3).joinToString("; ") else "")
                    )
                }
            } catch (e: Exception) {
                tulis(logFile, "$email [AUDIT] GAGAL: ${e.message ?: e::class.simpleName}")
            }
        }
    }

    // Apakah registry berisi tenant selain host.
    val adaRegistryBencana = daftarTenantAudit(emailRegistry, null).isNotEmpty()
    // An empty list is only possible when the registry has no usable emails and there is no host
    // email either.
    val labelReg = when {
        daftar.isEmpty() -> "tidak ada tenant terdaftar"
        !adaRegistryBencana -> "ringkasan: stamp=$totalStamp nota=$totalNota tenant=${daftar.size} (tidak ada tenant terdaftar; hanya host) stokBerubah=$totalStokBerubah"
        else -> "ringkasan: stamp=$totalStamp nota=$totalNota tenant=${daftar.size} stokBerubah=$totalStokBerubah"
    }
    tulis(logFile, labelReg)
}

/** Pure: tentukan daftar tenant yang diaudit — registry dulu, lalu host,
 *  tanpa duplikat (bandingkan case-insensitive; nama asli yang dipakai,
 *  bukan hasil lowercase). Nilai kosong dilewati. */
fun daftarTenantAudit(registry: List<String>, hostEmail: String?): List<String> {
    // Keyed by lowercase email, valued by the first trimmed spelling seen; insertion order keeps
    // registry order in the result.
    val seen = LinkedHashMap<String, String>()
    for (email in registry) {
        val e = email.trim()
        if (e.isNotEmpty()) seen.putIfAbsent(e.lowercase(), e)
    }
    // putIfAbsent means a host email already present in the registry keeps the registry's spelling
    // and position.
    hostEmail?.trim()?.takeIf { it.isNotEmpty() }?.let { seen.putIfAbsent(it.lowercase(), it) }
    return seen.values.toList()
}

// ---------------------------------------------------------------------------
// Helper — baca/tulis penanda waktu putaran terakhir (epoch ms).
// ---------------------------------------------------------------------------

// Penanda tidak ada / tidak terbaca → 0 (putaran langsung boleh jalan).
private fun bacaPenandaMs(berkas: File): Long = try {
    // Anything that does not parse as a Long, including an empty file, reads as 0, which
    // sudahWaktunyaPutaran treats as due.
    if (berkas.exists()) berkas.readText().trim().toLongOrNull() ?: 0L else 0L
} catch (e: Exception) {
    println("[Audit] gagal membaca penanda ${berkas.absolutePath}: ${e.message}")
    0L
}

private fun tulisPenandaMs(berkas: File, ms: Long) {
    try {
        berkas.parentFile?.mkdirs()
        berkas.writeText(ms.toString())
    } catch (e: Exception) {
        println("[Audit] gagal menulis penanda ${berkas.absolutePath}: ${e.message}")
    }
}

// ---------------------------------------------------------------------------
// Log append ke file; bila melebihi ~512 KB dipangkas ke 400 baris terakhir.
// ---------------------------------------------------------------------------

private val FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

// Zona waktu stempel log: KEIKOPOS_AUDIT_TZ (default Asia/Makassar); tidak valid → zona sistem.
private val ZONA: ZoneId = try {
    // An invalid zone id makes ZoneId.of throw, which falls back to the system zone instead of
    // failing class initialisation.
    ZoneId.of(System.getenv("KEIKOPOS_AUDIT_TZ") ?: "Asia/Makassar")
} catch (e: Throwable) { ZoneId.systemDefault() }

private fun tulis(logFile: File, baris: String) {
    try {
        logFile.parentFile?.mkdirs()
        logFile.appendText("${ZonedDateTime.now(ZONA).format(FORMAT)} | $baris\n")
        // Trimming happens only after an append pushes the file past 512,000 bytes; it then keeps
        // the last 400 lines, so the size drops well below the limit and trimming does not repeat
        // on every write.
        if (logFile.length() > 512_000L) {
            val lines = logFile.readLines()
            logFile.writeText(lines.takeLast(400).joinToString("\n", postfix = "\n"))
        }
    } catch (e: Exception) {
        // Kegagalan log cukup dicatat ke stdout.
        println("[Audit] gagal menulis log ${logFile.absolutePath}: ${e.message}")
    }
}
