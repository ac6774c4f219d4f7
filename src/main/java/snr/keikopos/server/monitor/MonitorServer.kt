/*
 * Records monitoring events into one in-memory ring buffer guarded by a lock, updates running
 * counters and status fields from each event, then passes the event to every registered listener.
 * Each helper recorder builds an event with a fixed kind and direction, and all of them funnel
 * through catat(PeristiwaMonitor). Readers get either a copy of the buffer or a statistics
 * snapshot. The snapshot combines event-driven counters with fields that tandaiServerHidup and
 * tandaiWsAktif set directly.
 */
package snr.keikopos.server.monitor

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque

/**
 * Petugas pusat sistem monitor SNR KeikoPOS.
 *
 * Bertugas menyimpan semua jenis peristiwa ke satu ring buffer (tanpa database),
 * menghitung statistik ringkas, lalu memberi tahu semua "pendengar" yang terpasang.
 */
object MonitorServer {

    /**
     * Maximum number of events kept. Adding the 2,001st event drops the oldest one.
     */
    private const val KAPASITAS = 2_000

    /**
     * Lock for every access to cincin, since ArrayDeque itself is not thread-safe.
     */
    private val kunci = Any()
    private val cincin = ArrayDeque<PeristiwaMonitor>(KAPASITAS)

    private data class Pendengar(val id: String, val blok: (PeristiwaMonitor) -> Unit)
    /**
     * Copy-on-write, so the loop in catat walks a stable snapshot even if listeners are added or
     * removed meanwhile.
     */
    private val pendengar = CopyOnWriteArrayList<Pendengar>()

    // ---- counter & status nyala untuk statistik ----
    private val jumlahPermintaan = AtomicLong(0)
    /**
     * Counts failed events of every kind, not only HTTP requests.
     */
    private val jumlahGagal = AtomicLong(0)
    /**
     * Distinct non-blank client values. Only catat adds to this set, and kosongkan does not clear
     * it.
     */
    private val klienTerlihat = ConcurrentHashMap.newKeySet<String>()

    @Volatile private var serverHidup = false
    @Volatile private var portServer = 8080
    @Volatile private var wsAktif = 0
    @Volatile private var sinkronTerakhirMs: Long? = null
    @Volatile private var vpsStatus = ""
    @Volatile private var vpsLatensiMs: Long? = null

    // -------------------------------------------------------------------------
    // Pendengar
    // -------------------------------------------------------------------------

    fun pasangPendengar(id: String, blok: (PeristiwaMonitor) -> Unit): () -> Unit {
        // Registering an id that already exists replaces the earlier callback, so each id has at
        // most one listener.
        pendengar.removeAll { it.id == id }
        pendengar.add(Pendengar(id, blok))
        // The returned handle removes whichever listener holds this id when it is called.
        return { lepasPendengar(id) }
    }

    fun lepasPendengar(id: String) {
        pendengar.removeAll { it.id == id }
    }

    // -------------------------------------------------------------------------
    // Pusat catat — semua titik masuk peristiwa lewat sini
    // -------------------------------------------------------------------------

    fun catat(peristiwa: PeristiwaMonitor) {
        val rapi = rapikan(peristiwa)
        synchronized(kunci) {
            cincin.addLast(rapi)
            // Trims from the front until the size is back within KAPASITAS.
            while (cincin.size > KAPASITAS) cincin.removeFirst()
        }
        // Statistics and listeners run after the lock is released, so a slow listener does not
        // hold up other callers' buffer access.
        perbaruiStatistik(rapi)
        for (d in pendengar) {
            // A throwing listener is logged and skipped, so the remaining listeners still run and
            // the caller never sees the error.
            try { d.blok(rapi) } catch (e: Throwable) { println("[MonitorServer] pendengar '${d.id}' gagal: ${e::class.simpleName}: ${e.message}") }
        }
    }

    private fun perbaruiStatistik(p: PeristiwaMonitor) {
        when (p.jenis) {
            JenisMonitor.KLIEN -> {
                jumlahPermintaan.incrementAndGet()
                if (p.klien.isNotBlank()) klienTerlihat.add(p.klien)
            }
            // Only successful sync events move the last-sync timestamp.
            JenisMonitor.SINKRON -> if (p.sukses) sinkronTerakhirMs = p.waktuMs
            // A failed VPS check keeps its title as status but clears the latency to null.
            JenisMonitor.VPS -> { vpsStatus = p.judul; vpsLatensiMs = if (p.sukses) p.durasiMs else null }
            else -> {}
        }
        if (!p.sukses) jumlahGagal.incrementAndGet()
    }

    // -------------------------------------------------------------------------
    // Catat cepat (helper)
    // -------------------------------------------------------------------------

    private fun catat(
        jenis: JenisMonitor,
        arah: ArahMonitor,
        judul: String,
        detail: String = "",
        klien: String = "",
        statusHttp: Int? = null,
        durasiMs: Long? = null,
        sukses: Boolean = true,
        penting: Boolean = false,
        waktuMs: Long = System.currentTimeMillis()
    ) = catat(PeristiwaMonitor(waktuMs, jenis, arah, judul, detail, klien, statusHttp, durasiMs, sukses, penting))

    /** Catat satu permintaan yang masuk ke server. */
    fun catatPermintaan(
        metode: String,
        jalur: String,
        status: Int?,
        durasiMs: Long,
        klien: String,
        sukses: Boolean = kelasStatus(status) != KelasStatus.SERVER_GAGAL,
        pesanGagal: String? = null
    ) {
        // The path is normalised before it becomes part of the title, e.g. title "GET " plus the
        // normalised path.
        val jalurRapi = normalkanJalur(jalur)
        // By default a status classed as a server failure gives sukses false, which marks the
        // event penting and increments jumlahGagal.
        catat(
            jenis = JenisMonitor.KLIEN,
            arah = ArahMonitor.MASUK,
            judul = "${metode.uppercase()} $jalurRapi",
            detail = pesanGagal.orEmpty(),
            klien = klien,
            statusHttp = status,
            durasiMs = durasiMs,
            sukses = sukses,
            penting = !sukses
        )
    }

    /**
     * Sync events are recorded as outgoing. The caller may supply its own timestamp.
     */
    fun catatSinkron(judul: String, detail: String = "", sukses: Boolean = true, penting: Boolean = false, waktuMs: Long = System.currentTimeMillis()) =
        catat(JenisMonitor.SINKRON, ArahMonitor.KELUAR, judul, detail, sukses = sukses, penting = penting, waktuMs = waktuMs)

    /**
     * The latency is stored as durasiMs and reaches the statistics only when sukses is true.
     */
    fun catatVps(judul: String, detail: String = "", sukses: Boolean, latensiMs: Long? = null) =
        catat(JenisMonitor.VPS, ArahMonitor.KELUAR, judul, detail, durasiMs = latensiMs, sukses = sukses, penting = !sukses)

    /**
     * This is also of kind KLIEN, so it increments jumlahPermintaan just like catatPermintaan.
     */
    fun catatKlien(judul: String, klien: String = "", detail: String = "", penting: Boolean = false) =
        catat(JenisMonitor.KLIEN, ArahMonitor.MASUK, judul, detail, klien = klien, penting = penting)

    fun catatServer(judul: String, detail: String = "", sukses: Boolean = true, penting: Boolean = false) =
        catat(JenisMonitor.SERVER, ArahMonitor.LOKAL, judul, detail, sukses = sukses, penting = penting)

    fun catatSistem(judul: String, detail: String = "", sukses: Boolean = true, penting: Boolean = false) =
        catat(JenisMonitor.SISTEM, ArahMonitor.LOKAL, judul, detail, sukses = sukses, penting = penting)

    // -------------------------------------------------------------------------
    // Status / statistik
    // -------------------------------------------------------------------------

    fun salinan(): List<PeristiwaMonitor> = synchronized(kunci) { cincin.toList() }

    /**
     * Empties only the buffer. All counters and status fields keep their values.
     */
    fun kosongkan() = synchronized(kunci) { cincin.clear() }

    /**
     * Each field is read on its own, so the snapshot is not atomic across fields.
     */
    fun statistik(): StatistikMonitor = StatistikMonitor(
        serverHidup = serverHidup,
        port = portServer,
        permintaan = jumlahPermintaan.get(),
        gagal = jumlahGagal.get(),
        klienUnik = klienTerlihat.size,
        wsAktif = wsAktif,
        sinkronTerakhirMs = sinkronTerakhirMs,
        vpsStatus = vpsStatus,
        vpsLatensiMs = vpsLatensiMs
    )

    /**
     * port defaults to the current value, so marking the server down keeps the last known port.
     */
    fun tandaiServerHidup(hidup: Boolean, port: Int = portServer) {
        serverHidup = hidup
        portServer = port
    }
    fun tandaiWsAktif(jumlah: Int) { wsAktif = jumlah }
}
