package snr.keikopos.server

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.io.File
import java.nio.file.Files
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.UsersMasterModel
import wagateway.kotakPesan
import wagateway.waGateway

/** The tenant that [tokoUji] registers; its device user is admin/admin. */
const val EMAIL_UJI = "toko@contoh.id"

/**
 * The server as [module] joins it, on a fresh data folder [dir] holding one registered tenant
 * ([EMAIL_UJI], business type of the test), with calls to its device API and its back office.
 */
class TokoUji(val app: ApplicationTestBuilder, val dir: File) {
    val client: HttpClient get() = app.client
    val token = createAuthToken(UsersMasterModel(email = EMAIL_UJI))
    private val registry by lazy { RegistryService(dir) }

    /** The tenant's database, opened beside the server's own connection. */
    suspend fun db(): KeikoDatabase = registry.getTenantDb(EMAIL_UJI)!!

    /** [method] on [path] with a JSON [body] and, unless [token] is null, a bearer token. */
    suspend fun kirim(method: HttpMethod, path: String, body: String? = null, token: String? = this.token): HttpResponse =
        client.request(path) {
            this.method = method
            token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            body?.let { contentType(ContentType.Application.Json); setBody(it) }
        }

    /** The device API: [method] on `/{email}/api/[path]`. */
    suspend fun api(method: HttpMethod, path: String, body: String? = null): HttpResponse =
        kirim(method, "/$EMAIL_UJI/api/$path", body)

    /** The back office: [method] on `/api/bo/[path]`, the tenant's email added as `email=`. */
    suspend fun bo(method: HttpMethod, path: String, body: String? = null): HttpResponse =
        kirim(method, "/api/bo/$path" + (if ('?' in path) "&" else "?") + "email=$EMAIL_UJI", body)
}

/** The response's body as JSON. */
suspend fun HttpResponse.json(): JsonElement = Json.parseToJsonElement(bodyAsText())

/** The code of the newest OTP mail for [email] that OtpService left in its pickup folder (relative to the working directory); the mails are removed. */
fun kodeOtp(email: String): String {
    val pickup = File("C:\\inetpub\\mailroot\\Pickup")
    val akhiran = "_" + email.replace("@", "_").replace(".", "_") + ".eml"
    val surat = pickup.listFiles { f -> f.name.startsWith("otp_") && f.name.endsWith(akhiran) }.orEmpty().sortedBy { it.name }
    val kode = Regex("<strong>(\\d{6})</strong>").find(surat.last().readText())!!.groupValues[1]
    surat.forEach { it.delete() }
    pickup.delete() // only if empty
    return kode
}

private val gatewayWa by lazy { embeddedServer(Netty, port = 18091, host = "127.0.0.1") { waGateway() }.start() }

/** The phones that OTP by WhatsApp reached, through the gateway stand-in at surefire's KEIKOPOS_WA_URL (started on first call). */
fun nomorWa(): List<String> = gatewayWa.let { kotakPesan.map { it.phone } }

/** Runs [block] against a server started by [module] on a fresh data folder with one tenant. */
fun tokoUji(tipeUsaha: String = "RETAIL", block: suspend TokoUji.() -> Unit) = testApplication {
    val dir = Files.createTempDirectory("keikopos").toFile()
    ServerData.baseDir = dir
    RegistryService(dir).run {
        registerTenant(UsersMasterModel(uid = "U1", email = EMAIL_UJI, password = "rahasia", perusahaanNama = "Toko Uji"), null, tipeUsaha)
        closeTenantDb(EMAIL_UJI)
    }
    application { module() }
    TokoUji(this, dir).block()
}
