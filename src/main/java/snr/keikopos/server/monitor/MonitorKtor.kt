package snr.keikopos.server.monitor

import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.ApplicationStarted
import io.ktor.server.application.ApplicationStopped
import io.ktor.server.application.call
import io.ktor.server.plugins.origin
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.util.AttributeKey
import io.ktor.util.Attributes
import java.util.concurrent.atomic.AtomicBoolean
import snr.keikopos.server.ServerData

/** Header identitas perangkat — diisi oleh sisi klien. */
private const val HEADER_DEVICE_ID = "X-Device-Id"
private const val HEADER_DEVICE = "X-Device"

/** Port server yang sedang berjalan — dipakai untuk log saat server menyala. */
@Volatile
var portServerMonitor: Int = 8080

/**
 * Guard idempotent untuk log penutupan server: hanya tercatat sekali per
 * siklus hidup walau [catatServerBerhentiSekali] dipanggil berkali-kali.
 */
private val sudahBerhenti = AtomicBoolean(false)

/** Penanda internal (AttributeKey) bahwa hasil push sudah dicatat oleh
 *  handler, agar [catatPushTenant] tidak mencatat ganda. */
private val KUNCI_HASIL_PUSH = AttributeKey<Boolean>("snr.keikopos.monitor.hasilPushDicatat")

/** Pencarian rutin dianggap lambat mulai dari ambang ini. */
private const val AMBANG_LAMBAT_PENCARIAN_MS = 800L

/**
 * Pasang seluruh sambungan monitor ke [Application] Ktor:
 *  - Start/Stop  → status server Monitors + log start & stop
 *  - Setiap permintaan HTTP → log req/res (status, durasi, klien)
 */
fun Application.pasangMonitorServer() {
    // ── Start ────────────────────────────────────────────────────────────────
    monitor.subscribe(ApplicationStarted) {
        // Reset here so a restarted application logs its stop again.
        sudahBerhenti.set(false)
        val port = portServerMonitor
        MonitorServer.tandaiServerHidup(hidup = true, port = port)
        MonitorServer.catatServer(
            "Server menyala di port $port",
            "folder data: ${folderData()}"
        )
    }

    // ── Stop ─────────────────────────────────────────────────────────────────
    monitor.subscribe(ApplicationStopped) { catatServerBerhentiSekali() }

    // ── Setiap permintaan HTTP → log ─────────────────────────────────────────
    intercept(ApplicationCallPipeline.Monitoring) {
        // Duration is taken from nanoTime, not wall clock, so it is not affected by clock changes;
        // 2_500_000 ns becomes 2 ms by integer division.
        val mulaiNano = System.nanoTime()
        val metode = call.request.httpMethod.value
        val jalur = call.request.path()
        val klien = klienDari(call)
        var pesanGagal: String? = null
        try {
            proceed()
        } catch (t: Throwable) {
            // Message is class name plus text, trimmed so a null message leaves no trailing ": "
            // space, e.g. "IOException:" becomes "IOException:" without extra padding.
            pesanGagal = (t::class.simpleName + ": " + (t.message ?: "")).trim()
            throw t
        } finally {
            // Hitung durasi & catat dalam blok finally agar permintaan yang GAGAL
            // (exception di atas) tetap tercatat. Catat sebisanya:
            // monitor tidak boleh pernah memutus respons.
            val durasiMs = (System.nanoTime() - mulaiNano) / 1_000_000L
            // runCatching keeps a logging failure from replacing the response or the original
            // exception; the rethrown Throwable still propagates after this runs.
            runCatching { catatPermintaanHttp(call, metode, jalur, klien, durasiMs, pesanGagal) }
        }
    }
}

/** Catat penutupan server tepat sekali. */
fun catatServerBerhentiSekali() {
    // compareAndSet lets only the first caller through, even with concurrent or repeated stop
    // calls; the flag is reset on the next start.
    if (!sudahBerhenti.compareAndSet(false, true)) return
    runCatching {
        MonitorServer.tandaiServerHidup(false)
        MonitorServer.catatServer("Server berhenti")
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Hook pencatatan dari routing Ktor
// ─────────────────────────────────────────────────────────────────────────────

/** Handler yang SUDAH mencatat hasil push-nya sendiri memberi tanda ini agar
 *  [catatPushTenant] tidak menambah baris duplikat. */
fun Attributes.tandaiHasilPushSudahDicatat() {
    put(KUNCI_HASIL_PUSH, true)
}

/**
 * Only an explicit true counts; a missing key reads as not yet logged.
 */
fun Attributes.hasilPushSudahDicatat(): Boolean = getOrNull(KUNCI_HASIL_PUSH) == true

/**
 * Catat hasil sinkron push berdasarkan status respons dan perangkat pengirim.
 * [entity] contoh "Kategoribarang" — ditampilkan sebagai "Push Kategoribarang".
 * Dilewati bila handler sudah memanggil `call.attributes.tandaiHasilPushSudahDicatat()`.
 */
fun catatPushTenant(call: ApplicationCall, entity: String) {
    // Reading the attribute is wrapped so a failure there falls back to logging rather than
    // skipping.
    if (runCatching { call.attributes.hasilPushSudahDicatat() }.getOrDefault(false)) return
    runCatching {
        val status = call.response.status()?.value
        // A missing status (null) is treated as failure, so the push is logged as failed and shown
        // as a toast.
        val sukses = status != null && kelasStatus(status) == KelasStatus.OK
        val device = headerPerangkat(call)
        MonitorServer.catatSinkron(
            judul = "Push $entity",
            detail = buildString {
                append("status ").append(status ?: "-")
                if (!device.isNullOrBlank()) append(" • device ").append(device)
            },
            sukses = sukses,
            penting = !sukses
        )
    }
}

/** Catat hasil pull delta (perangkat menarik perubahan dari server). */
fun catatTarikDelta(entity: String, jumlah: Int, lastVersion: Long) {
    runCatching {
        MonitorServer.catatSinkron(
            judul = "Tarik $entity",
            detail = buildString {
                append(jumlah).append(" baris")
                // Version zero or below means a full pull, so no starting version is shown.
                if (lastVersion > 0) append(" • sejak versi ").append(lastVersion)
            }
        )
    }
}

/** Catat hasil pull delta gabungan (beberapa kanal dalam satu permintaan). */
fun catatTarikDeltaBatch(jumlahKanal: Int, ringkasan: String) {
    runCatching {
        MonitorServer.catatSinkron(
            judul = "Tarik delta ($jumlahKanal kanal)",
            detail = ringkasan
        )
    }
}

/** Catat terhubung/terputusnya kanal isyarat dari seorang klien. */
fun catatSesiIsyarat(terputus: Boolean, deviceId: String?, totalSesi: Int) {
    runCatching {
        MonitorServer.catatKlien(
            judul = if (terputus) "Isyarat terputus" else "Isyarat tersambung",
            klien = deviceId.orEmpty(),
            detail = "$totalSesi sesi isyarat aktif",
            false
        )
        // Indikator WS: total sesi AKTIF saat ini, bukan kumulatif.
        MonitorServer.tandaiWsAktif(totalSesi)
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Helper private
// ─────────────────────────────────────────────────────────────────────────────

/** Jalur polling rutin (root & health) — error di jalur ini tidak dijadikan toast. */
private fun jalurSepi(jalurRapi: String): Boolean =
    jalurRapi == "/" ||
        jalurRapi == "/api/health" || jalurRapi.endsWith("/api/health")

/** Pencarian rutin yang sepi dari sisi user — baris normalnya disaring selama
 *  performa masih terasa cepat. Begitu lambat atau gagal, baris tetap tercatat. */
fun jalurPencarianRutin(jalurRapi: String): Boolean =
    jalurRapi.endsWith("/Barang/KatalogHalaman") ||
        jalurRapi.endsWith("/Barang/Paged") ||
        jalurRapi.endsWith("/Barang/Count") ||
        jalurRapi.endsWith("/Barang/TotalCount") ||
        jalurRapi.endsWith("/Customer/Paged") ||
        jalurRapi.endsWith("/Customer/Count")

/**
 * Catat satu permintaan HTTP (req/res) untuk tab Klien-Server.
 */
private fun catatPermintaanHttp(
    call: ApplicationCall,
    metode: String,
    jalur: String,
    klien: String,
    durasiMs: Long,
    pesanGagal: String?
) {
    val status = call.response.status()?.value
    val kelas = kelasStatus(status)
    // Client errors (4xx class) still count as success for the server, since the fault lies with
    // the request.
    val sukses = kelas == KelasStatus.OK || kelas == KelasStatus.ALIH || kelas == KelasStatus.KLIEN_GAGAL
    val jalurRapi = normalkanJalur(jalur)
    // Pencarian rutin yang sukses dan cepat tidak dicatat; yang lambat
    // (mulai dari ambang) atau gagal tetap dicatat.
    if (sukses && durasiMs < AMBANG_LAMBAT_PENCARIAN_MS && jalurPencarianRutin(jalurRapi)) return
    MonitorServer.catat(
        PeristiwaMonitor(
            waktuMs = System.currentTimeMillis(),
            jenis = JenisMonitor.KLIEN,
            arah = ArahMonitor.MASUK,
            judul = metode.uppercase() + " " + jalurRapi,
            detail = pesanGagal ?: "",
            klien = klien,
            statusHttp = status,
            durasiMs = durasiMs,
            sukses = sukses,
            // Polling/health tidak dijadikan toast; selain itu, status di luar
            // OK/ALIH dijadikan toast.
            penting = !jalurSepi(jalurRapi) && kelas != KelasStatus.OK && kelas != KelasStatus.ALIH
        )
    )
}

private fun klienDari(call: ApplicationCall): String {
    // Origin lookup may fail; an empty host then makes the device header the only client label.
    val ip = runCatching { call.request.origin.remoteHost }.getOrDefault("")
    val dev = headerPerangkat(call)
    // Yields the IP alone, the device alone, or "device (ip)" when both exist; both empty gives an
    // empty string.
    return when {
        dev.isNullOrBlank() -> ip
        ip.isBlank() -> dev
        else -> "$dev ($ip)"
    }
}

/**
 * X-Device-Id takes precedence; X-Device is used only when the first header is absent.
 */
private fun headerPerangkat(call: ApplicationCall): String? =
    call.request.headers[HEADER_DEVICE_ID] ?: call.request.headers[HEADER_DEVICE]

/**
 * Resolving the folder must not break the startup log, so failure yields a fixed fallback text.
 */
private fun folderData(): String = runCatching { ServerData.baseDir.absolutePath }.getOrDefault("tidak diketahui")
