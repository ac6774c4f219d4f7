// Stand-in for the WhatsApp gateway that deliverWhatsAppOtp calls (an outside messaging service,
// not rebuilt): it accepts `POST /` with JSON {phone, message}, keeps the messages in memory and
// lists them at `GET /messages?phone=`. Start: see README ("Stand-ins").
package wagateway

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.Serializable

@Serializable
data class PesanWa(val phone: String = "", val message: String = "", val diterima: Long = 0)

val kotakPesan = CopyOnWriteArrayList<PesanWa>()

fun Application.waGateway() {
    install(ContentNegotiation) { json() }
    routing {
        post("/") {
            val pesan = call.receive<PesanWa>()
            if (pesan.phone.isBlank() || pesan.message.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, mapOf("error" to "phone dan message wajib"))
                return@post
            }
            kotakPesan += pesan.copy(diterima = System.currentTimeMillis())
            call.respond(mapOf("status" to "sent"))
        }
        get("/messages") {
            val phone = call.request.queryParameters["phone"]
            call.respond(kotakPesan.filter { phone == null || it.phone == phone })
        }
    }
}

fun main() {
    val port = System.getenv("WA_STANDIN_PORT")?.toIntOrNull() ?: 8091
    embeddedServer(Netty, port = port, host = "127.0.0.1") { waGateway() }.start(wait = true)
}
