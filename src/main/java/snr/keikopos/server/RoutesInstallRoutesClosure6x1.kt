/*
 * Requires a verified bearer token on every request except those whose last path segment is
 * send-otp, verify-otp or register-with-otp; failures get a 401 error map and end the pipeline.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.PipelineCall
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

/**
 * Interceptor that requires a valid bearer token, except for the OTP endpoints
 * (identified by the last path segment).
 */
internal class RoutesInstallRoutesClosure6x1 : suspend (PipelineContext<Unit, PipelineCall>, Unit) -> Unit {

    override suspend fun invoke(pipeline: PipelineContext<Unit, PipelineCall>, subject: Unit) {
        val path = pipeline.context.request.path()
        // Blank segments are dropped, so /auth/send-otp/ still ends in send-otp.
        val segs = path.split('/').filter { it.isNotBlank() }
        val sub = segs.lastOrNull().orEmpty()
        val isPublic = sub == "send-otp" || sub == "verify-otp" || sub == "register-with-otp"
        if (!isPublic) {
            val h = pipeline.context.request.headers["Authorization"].orEmpty()
            val token = h.removePrefix("Bearer ").trim()
            if (!verifyAuthToken(token)) {
                pipeline.context.response.status(HttpStatusCode.Unauthorized)
                pipeline.context.respond(mapOf("error" to "Unauthorized"))
                // finish() keeps later interceptors and the route from running after the 401.
                pipeline.finish()
                return
            }
        }
        pipeline.proceed()
    }
}
