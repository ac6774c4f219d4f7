/*
 * Checks the Authorization header before later stages run, answering 401 with an error map and
 * halting the pipeline when verifyAdminToken rejects the token.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.PipelineCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

/**
 * Admin 系エンドポイント向けの Bearer 認証インターセプタ。
 */
internal class RoutesInstallRoutesClosure3x1 : suspend (PipelineContext<Unit, PipelineCall>, Unit) -> Unit {
    override suspend fun invoke(pipeline: PipelineContext<Unit, PipelineCall>, subject: Unit) {
        // A missing header gives an empty token, and a header without the exact "Bearer " prefix
        // is checked whole after trimming.
        val token = pipeline.context.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim() ?: ""
        if (!verifyAdminToken(token)) {
            pipeline.context.response.status(HttpStatusCode.Unauthorized)
            pipeline.context.respond(mapOf("error" to "Unauthorized"))
            // Keeps later interceptors and the handler from running after the 401.
            pipeline.finish()
            return
        }
        pipeline.proceed()
    }
}
