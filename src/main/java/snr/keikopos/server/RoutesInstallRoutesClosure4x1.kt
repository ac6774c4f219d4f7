/*
 * Intercepts each request in the pipeline and lets it continue only with a valid admin bearer
 * token, except POST and GET calls whose third path segment is "request" and "status"
 * respectively.
 */
package snr.keikopos.server

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.PipelineCall
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

// ── Auth guard ─────────────────────────────────────────────────────────────────
// Semua route butuh token admin, kecuali POST "request" dan GET "status" (customer)

internal class RoutesInstallRoutesClosure4x1 : suspend (PipelineContext<Unit, PipelineCall>, Unit) -> Unit {
    override suspend fun invoke(pipeline: PipelineContext<Unit, PipelineCall>, subject: Unit) {
        with(pipeline) {
            val segs = context.request.path().split('/').filter { it.isNotBlank() }
            // Blank pieces are dropped, so "/a/b/request" gives [a, b, request] and index 2 is
            // "request"; a shorter path yields "", which matches neither public case.
            val sub  = segs.getOrNull(2) ?: ""
            val method = context.request.httpMethod
            val isPublicCustomer = (method == HttpMethod.Post && sub == "request") ||
                                   (method == HttpMethod.Get  && sub == "status")
            if (!isPublicCustomer) {
                val token = context.request.headers["Authorization"]
                    ?.removePrefix("Bearer ")?.trim() ?: ""
                if (!verifyAdminToken(token)) {
                    context.respond(HttpStatusCode.Unauthorized, mapOf("error" to "Unauthorized"))
                    // Stops the pipeline after the 401 so no later handler runs.
                    finish()
                    return
                }
            }
            proceed()
        }
    }
}
