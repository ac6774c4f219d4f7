/*
 * Server entry point. main reads port and data folder from the environment, sets
 * ServerData.baseDir and the monitor port, then runs a blocking Netty server. module prepares
 * JSON, WebSockets, monitoring and the action log, repairs the registry, then registers static
 * back-office pages and every route group. Background audit, reconciliation and snapshot jobs
 * start last. Route groups receive the same RegistryService, and the auth routes share one
 * OtpService and RateLimiter.
 */
package snr.keikopos.server

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.staticResources
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import snr.keikopos.server.backoffice.*
import snr.keikopos.server.monitor.pasangMonitorServer
import snr.keikopos.server.monitor.portServerMonitor

/** Port dan folder data dari setelan KEIKOPOS_PORT / KEIKOPOS_DATA (bawaan 8080 dan `tenants`). */
fun main() {
    val port = System.getenv("KEIKOPOS_PORT")?.toIntOrNull() ?: 8080
    // Must be set before the server starts, because module and the server key in Auth both read
    // ServerData.baseDir.
    ServerData.baseDir = File(System.getenv("KEIKOPOS_DATA") ?: "tenants")
    portServerMonitor = port
    // wait = true blocks main until the server stops.
    embeddedServer(Netty, port = port, module = MainMainClosure).start(wait = true)
}

fun Application.module() {
    // Creates the data folder before aksi_log.db is opened inside it.
    val baseDir = ServerData.baseDir.apply { mkdirs() }
    install(ContentNegotiation) {
        // ignoreUnknownKeys accepts clients that send extra fields. encodeDefaults writes fields
        // still at their default, such as isDeleted = 0, into responses.
        json(Json { ignoreUnknownKeys = true; encodeDefaults = true })
    }
    install(WebSockets)
    pasangMonitorServer()
    AksiLogStore.buka(File(baseDir, "aksi_log.db"))
    val registryService = RegistryService(baseDir)
    // Blocks startup until registry paths are repaired, so no route is installed before it
    // finishes.
    runBlocking { registryService.repairEmptyDbPaths() }
    routing {
        get("/bo", MainModuleClosure8x1())
        get("/webadmin", MainModuleClosure8x2())
        // Serves files from the bo and webadmin resource folders under the same prefixes as the
        // two GET handlers above.
        staticResources("/bo", "bo")
        staticResources("/webadmin", "webadmin")
    }
    // The same otpService and rateLimiter instances go to both installRoutes and
    // installBoAuthRoutes.
    val otpService = OtpService()
    val rateLimiter = RateLimiter()
    installRoutes(registryService, otpService, rateLimiter)
    routing {
        installBoAuthRoutes(registryService, otpService, rateLimiter)
        // The only route group that also receives the data folder.
        installBoPenjualanRoutes(registryService, baseDir)
        installAgentRelayRoutes(registryService)
        installBoAkunMasterRoutes(registryService)
        installBoBiayaOpsRoutes(registryService)
        installBoBomRoutes(registryService)
        installBoHrRoutes(registryService)
        installBoHutangPiutangRoutes(registryService)
        installBoIdentitasRoutes(registryService)
        installBoJurnalUmumRoutes(registryService)
        installBoKasRoutes(registryService)
        installBoLaporanAkuntansiRoutes(registryService)
        installBoLaporanFarmasiRoutes(registryService)
        installBoLaporanHutangLainRoutes(registryService)
        installBoLaporanLanjutanRoutes(registryService)
        installBoLaporanPembelianRoutes(registryService)
        installBoLaporanPenjualanExtRoutes(registryService)
        installBoLaporanPenjualanGrupRoutes(registryService)
        installBoLaporanPenjualanRoutes(registryService)
        installBoLaporanPerapianRoutes(registryService)
        installBoLaporanPiutangRoutes(registryService)
        installBoLaporanProduksiUnitRoutes(registryService)
        installBoLaporanRoutes(registryService)
        installBoLaporanSektorRoutes(registryService)
        installBoLaporanStokRoutes(registryService)
        installBoLaporanStokUnitRoutes(registryService)
        installBoMasterAssetRoutes(registryService)
        installBoMasterRoutes(registryService)
        installBoOpnameReturRoutes(registryService)
        installBoPecahStockRoutes(registryService)
        installBoPembelianRoutes(registryService)
        installBoPendukungRoutes(registryService)
        installBoPenggajianRoutes(registryService)
        installBoPenggunaRoutes(registryService)
        installBoPihakRoutes(registryService)
        installBoPoRoutes(registryService)
        installBoPpobKasirRoutes(registryService)
        installBoPpobMasterRoutes(registryService)
        installBoProsesJurnalRoutes(registryService)
        installBoReturBeliRoutes(registryService)
        installBoReturJualRoutes(registryService)
        installBoSektorRoutes(registryService)
        installBoSnapshotRoutes(registryService)
        installBoStockOpnameRoutes(registryService)
        installBoSyncPullRoutes(registryService)
        installBoToolsRoutes(registryService)
        installBoTransaksiRoutes(registryService)
        installBoTransferStockRoutes(registryService)
        installBoVoidRoutes(registryService)
    }
    // Background jobs are attached after all routes are registered.
    pasangAuditHarian(registryService, baseDir)
    pasangRekonsiliasiLatar(registryService)
    pasangSnapshotBukuLatar(registryService)
}
