package snr.keikopos.server

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.io.File
import kotlinx.serialization.json.Json
import snr.keikopos.server.monitor.pasangMonitorServer
import snr.keikopos.server.monitor.portServerMonitor

/** Port dan folder data dari setelan KEIKOPOS_PORT / KEIKOPOS_DATA (bawaan 8080 dan `tenants`). */
fun main() {
    val port = System.getenv("KEIKOPOS_PORT")?.toIntOrNull() ?: 8080
    ServerData.baseDir = File(System.getenv("KEIKOPOS_DATA") ?: "tenants")
    portServerMonitor = port
    embeddedServer(Netty, port = port, module = MainMainClosure).start(wait = true)
}

fun Application.module() {
    install(ContentNegotiation) {
        json(Json { ignoreUnknownKeys = true; encodeDefaults = true })
    }
    install(WebSockets)
    pasangMonitorServer()
    routing {
        get("/bo", MainModuleClosure8x1())
        get("/webadmin", MainModuleClosure8x2())
    }
}
