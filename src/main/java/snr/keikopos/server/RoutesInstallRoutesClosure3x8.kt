/*
 * Replaces the GLOBAL OCR configuration with the request's rows, turning each into a
 * RegistryService.OcrConfigRow with defaults for absent fields, then replies 200 with the row
 * count.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class RoutesInstallRoutesClosure3x8(
    private val registryService: RegistryService
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        with(context) {
            val req = call.receive<OcrProxyService.OcrConfigListRequest>()
            
            // A null id becomes an empty string and a null isActive becomes true, so a row with
            // only apiKey comes out active with the default model, provider and URL.
            val rows = req.rows.map { r ->
                RegistryService.OcrConfigRow(
                    id = r.id ?: "",
                    apiKey = r.apiKey,
                    model = r.model ?: "agnes/agnes-3.0-flash",
                    providers = r.providers ?: "Agnes",
                    baseUrl = r.baseUrl ?: "https://ocr.example/v1/chat/completions",
                    isActive = r.isActive ?: true
                )
            }
            
            // The whole list goes in one call, so an empty rows list still reaches
            // replaceOcrConfigs and the message reports 0 rows.
            registryService.replaceOcrConfigs("GLOBAL", rows)
            call.response.status(HttpStatusCode.OK)
            call.respond(mapOf("status" to "success", "message" to "Global OCR config disimpan (${rows.size} baris)"))
        }
    }
}
