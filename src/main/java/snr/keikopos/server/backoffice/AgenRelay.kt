package snr.keikopos.server.backoffice

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Relay server ⇄ agen cetak lokal lewat WebSocket. Server mendorong job cetak
 * ke sesi agen, lalu menunggu agen mengirim balik hasilnya (lihat terimaHasil).
 *
 * Sesi di-key per email.
 */
object AgenRelay {
    private val sesi = ConcurrentHashMap<String, DefaultWebSocketServerSession>()
    private val pending = ConcurrentHashMap<String, CompletableDeferred<JsonObject>>()

    /** Cek apakah ada sesi agen ber-key `email`. */
    fun tersambung(email: String): Boolean = sesi.containsKey(email)

    fun daftar(email: String, session: DefaultWebSocketServerSession) {
        // A new connection replaces any earlier session registered under the same email.
        sesi[email] = session
    }
    fun putus(email: String, session: DefaultWebSocketServerSession) {
        // The two-argument remove leaves a newer session for the same email in place when an older
        // one closes.
        sesi.remove(email, session)   // hapus hanya bila masih sesi yang sama
    }

    /**
     * Kirim job cetak ke agen ber-key `email`, tunggu hasil maks 30 dtk.
     * Bila gagal, mengembalikan {"success":false,"message":String}.
     */
    suspend fun kirim(email: String, job: JsonObject): JsonObject {
        val ses = sesi[email]
            ?: return buildJsonObject {
                put("success", false)
                put("message", "Agen tidak terhubung ke server — jalankan print-agent di PC kasir")
            }
        val jobId = UUID.randomUUID().toString()
        val def = CompletableDeferred<JsonObject>()
        // Registered before sending so that a reply arriving before await starts is still caught.
        pending[jobId] = def
        return try {
            val payload = buildJsonObject {
                put("type", "print")
                put("jobId", jobId)
                // Job keys are put after type and jobId, so a job carrying those same keys
                // overrides them.
                job.forEach { (k, v) -> put(k, v) }
            }
            ses.send(Frame.Text(payload.toString()))
            withTimeout(30_000) { def.await() }
        } catch (e: TimeoutCancellationException) {
            buildJsonObject {
                put("success", false)
                put("message", "Agen tidak menjawab dalam 30 detik (mungkin sibuk / offline)")
            }
        } catch (e: Exception) {
            buildJsonObject { put("success", false); put("message", "Gagal meneruskan job: ${e.message}") }
        } finally {
            // Runs on every exit path, so a result arriving after a timeout finds no entry and is
            // dropped.
            pending.remove(jobId)
        }
    }

    fun terimaHasil(jobId: String, hasil: JsonObject) {
        // An unknown or already removed jobId is ignored; only the first result completes the
        // wait.
        pending[jobId]?.complete(hasil)
    }
}
