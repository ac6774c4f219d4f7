/*
 * Keeps a tenant's authorized WebSocket open as an EventBroadcaster receiver. It registers the
 * session with tambah, answers text PING frames with PONG, and removes the session with hapus when
 * the frame loop ends. Because hapus sits in finally, the session is unregistered whether the
 * client closes, the link fails or the coroutine is cancelled.
 */
package snr.keikopos.server

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.util.concurrent.CancellationException

/** Handle WebSocket connection for real-time event push. */
internal class RoutesInstallRoutesClosure8x3x4 : suspend (DefaultWebSocketServerSession) -> Unit {

    override suspend fun invoke(session: DefaultWebSocketServerSession) {
        with(session) {
            // A missing email ends the handler without sending a close reason, unlike the
            // failed-auth path below.
            val email = call.parameters["email"] ?: return

            if (!requireValidAuth(call, email)) {
                close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Unauthorized"))
                return
            }

            val deviceId = call.request.queryParameters["device"]

            // (Isyarat) — daftar klien ini sebagai penerima siul Isyarat untuk tenant ini.
            EventBroadcaster.tambah(email, deviceId, this)
            isyaratLog.debug("[Isyarat] WS tersambung: tenant={} device={} (total {})", email, deviceId ?: "?", EventBroadcaster.jumlahSemua())
            try {
                // Keep connection alive, respond to ping
                for (frame in incoming) {
                    if (frame is Frame.Text) {
                        val text = frame.readText()
                        // The match ignores case, so "ping" also gets PONG; other text and
                        // non-text frames are ignored.
                        if (text.equals("PING", ignoreCase = true)) {
                            send(Frame.Text("PONG"))
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it propagates, and finally still unregisters the
                // session.
                throw e
            } catch (e: Throwable) {
                // Putus di tengah jalur — catat saja di tingkat debug.
                isyaratLog.debug("[Isyarat] WS putus ({}): {} — {}", deviceId ?: "?", e::class.simpleName, e.message)
            } finally {
                EventBroadcaster.hapus(email, this)
                isyaratLog.debug("[Isyarat] WS dilepas: tenant={} device={} (total {})", email, deviceId ?: "?", EventBroadcaster.jumlahSemua())
            }
        }
    }
}
