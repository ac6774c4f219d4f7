package snr.keikopos.server

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import snr.keikopos.server.monitor.catatSesiIsyarat

/**
 * Registry sesi WebSocket aktif per tenant (email).
 */
object EventBroadcaster {
    private data class SesiAktif(
        val sesi: DefaultWebSocketServerSession,
        val deviceId: String?,
    )

    private val sesiPerTenant = ConcurrentHashMap<String, MutableSet<SesiAktif>>()

    // Observabilitas tick-up (churn) — jumlah koneksi tersambung & putus sejak tick terakhir
    private val jumlahSambung = AtomicLong(0)
    private val jumlahPutus = AtomicLong(0)

    /** Daftarkan sesi dengan deviceId agar bisa mengecualikan pengirim saat siaran. */
    suspend fun tambah(email: String, deviceId: String?, sesi: DefaultWebSocketServerSession) {
        sesiPerTenant.compute(email) { _, lama ->
            (lama ?: ConcurrentHashMap.newKeySet<SesiAktif>()).also { daftar ->
                /**
                 * Drop any earlier entry for the same session first, so re-registering it replaces its
                 * deviceId rather than adding a second entry.
                 */
                daftar.removeIf { it.sesi == sesi }
                daftar.add(SesiAktif(sesi, deviceId))
            }
        }
        jumlahSambung.incrementAndGet()
        catatSesiIsyarat(false, deviceId, jumlahSemua())
    }

    /** Lepas sesi WebSocket (koneksi ditutup). */
    suspend fun hapus(email: String, sesi: DefaultWebSocketServerSession) {
        val daftar = sesiPerTenant[email] ?: return
        val aktif = daftar.firstOrNull { it.sesi == sesi }
        val deviceId = aktif?.deviceId
        // The disconnect counter rises even when the session was not found, but the session log is
        // written only when something was actually removed.
        val dihapus = daftar.removeIf { it.sesi == sesi }
        // Empty tenant sets are dropped so the map does not keep one entry per tenant that ever
        // connected.
        sesiPerTenant.computeIfPresent(email) { _, s -> if (s.isEmpty()) null else s }
        jumlahPutus.incrementAndGet()
        if (dihapus) {
            catatSesiIsyarat(true, deviceId, jumlahSemua())
        }
    }

    /**
     * Kirim isyarat ke semua sesi tenant, kecuali sesi milik perangkat pengirim bila
     * `deviceIdPengirim` diisi. Sesi yang gagal dikirimi dilepas dari daftar.
     *
     * `deviceIdPengirim` ikut masuk dalam pesan siaran, dikirim sebagai string kosong
     * jika caller tidak menyediakannya.
     */
    suspend fun siarkan(email: String, entity: String, deviceIdPengirim: String? = null) {
        val daftar = sesiPerTenant[email] ?: return
        if (daftar.isEmpty()) {
            return
        }
        val pengirim = deviceIdPengirim?.trim()
        // A blank or whitespace-only sender id counts as no sender: nobody is skipped and the
        // message carries an empty deviceId.
        val adaPengirim = !pengirim.isNullOrBlank()
        val pesan = buildJsonObject {
            put("entity", entity.trim())
            put("deviceId", if (adaPengirim) pengirim else "")
        }.toString()
        // Iterating a concurrent key set tolerates removal during the loop, so failed sessions can
        // be dropped mid-broadcast without a ConcurrentModificationException.
        for (targetAktif in daftar) {
            // Every session of the sending device is skipped, including several sessions sharing
            // that deviceId; sessions with a null deviceId are always sent to.
            if (adaPengirim && targetAktif.deviceId == pengirim) {
                continue
            }
            try {
                targetAktif.sesi.send(Frame.Text(pesan))
            } catch (e: Throwable) {
                println("[EventBroadcaster] gagal siarkan ke ${targetAktif.deviceId ?: "?"}: ${e.message}")
                daftar.remove(targetAktif)
            }
        }
        sesiPerTenant.computeIfPresent(email) { _, s -> if (s.isEmpty()) null else s }
    }

    fun jumlah(email: String): Int = sesiPerTenant[email]?.size ?: 0

    fun jumlahSemua(): Int = sesiPerTenant.values.sumOf { it.size }

    /**
     * Ambil (baca-dan-reset) statistik churn sejak tick terakhir:
     * Triple(sesi aktif sekarang, jumlah tersambung, jumlah putus).
     */
    fun ambilStatistikChurn(): Triple<Int, Long, Long> {
        val aktif = jumlahSemua()
        // getAndSet reads and resets atomically, so connects arriving between two ticks are
        // counted exactly once.
        val sambung = jumlahSambung.getAndSet(0)
        val putus = jumlahPutus.getAndSet(0)
        return Triple(aktif, sambung, putus)
    }
}
